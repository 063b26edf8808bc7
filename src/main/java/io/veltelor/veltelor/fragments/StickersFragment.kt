/*
 * Shows a paged grid of stickers for the brand and reward IDs passed in the arguments, and returns
 * the tapped sticker to PhotoActivity. The presenter delivers the full list loaded so far to
 * showStickers, which hands the adapter only the items it does not yet hold. While binding rows,
 * the adapter asks for the next page through StickerListener when the user nears the end, and that
 * request goes back to the presenter with the current count as the offset. Errors go to the host
 * activity, which must implement FragmentListener.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.ybq.android.spinkit.SpinKitView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.activities.PhotoActivity
import io.veltelor.veltelor.contract.StickerListContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.poko.Sticker
import io.veltelor.veltelor.presenter.StickerPresenter
import io.veltelor.veltelor.url.ImageUrls

class StickersFragment : Fragment(), StickerListContract.View {

  companion object {

  }

  /**
   * Assigned in onAttach, which runs before onCreate.
   */
  private lateinit var mListener: FragmentListener
  private lateinit var mPresenter: StickerListContract.Presenter
  private lateinit var mAdapter: StickersAdapter
  private lateinit var mStickerItemListener: StickerListener

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val dataProcessor = DataProcessor(activity)
    // Both IDs are null when the fragment has no arguments bundle.
    val brandID = arguments?.getLong("brandID")
    val rewardID = arguments?.getLong("rewardID")

    mPresenter = StickerPresenter(this, dataProcessor, brandID, rewardID)
    // This must come before the adapter is built, because the adapter takes mStickerItemListener,
    // and reading an unset lateinit property throws.
    createStickerListener()
    mAdapter = StickersAdapter(mStickerItemListener, context)
  }

  override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {

    val rootView = layoutInflater.inflate(R.layout.fragment_stickers, viewGroup, false)
    // Requests the first page at offset 0. Results go to mAdapter, which already exists from
    // onCreate.
    mPresenter.loadStickers(0)

    return rootView
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    setupGridView()

    view.findViewById<TextView>(ViewIds.backButton).setOnClickListener {
      activity?.onBackPressed()
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    // A host that does not implement FragmentListener makes attachment fail with this exception.
    if (context is FragmentListener) {
      mListener = context as FragmentListener
    } else {
      throw RuntimeException("${requireContext()} must implement OnFragmentInteractionListener")
    }
  }

  override fun displayError(code: Int) {

    mListener.displayError(code)
  }

  fun setupGridView() {

    requireView().findViewById<GridView>(ViewIds.gridView).adapter = mAdapter
  }

  override fun showStickers(stickers: List<Sticker>) {

    // Equal sizes mean the last load added nothing, so further page requests stop. For example,
    // with 20 shown, a list of 20 disables paging, and a list of 40 appends items 20 to 39.
    if (stickers.size == mAdapter.count) {

      mAdapter.canLoadMore = false

    } else {

      // Only the stickers not yet shown by the adapter are appended
      val newStickers = stickers.subList(mAdapter.count, stickers.size)
      mAdapter.appendStickers(newStickers)
    }
  }

  private fun sendStickerToActivity(currentSticker: Sticker) {

    (activity as PhotoActivity).addSticker(currentSticker)
  }

  private fun createStickerListener() {

    mStickerItemListener = object : StickerListener {
      override fun onStickerSelected(currentSticker: Sticker) {
        sendStickerToActivity(currentSticker)
        // After the sticker is handed over, the back press closes this picker.
        activity?.onBackPressed()
      }
      override fun onLoadMore(position: Int) {
        // position here is the adapter's item count, used as the offset of the next page.
        mPresenter.loadStickers(position)
      }
    }
  }

  class StickersAdapter(
    private val mListener: StickerListener,
    private val mContext: Context?
  ) : BaseAdapter() {

    /**
     * Owned by the adapter. It only grows, through appendStickers.
     */
    private val stickers = mutableListOf<Sticker>()
    /**
     * Set to false by showStickers. Nothing in this file sets it back to true.
     */
    var canLoadMore = true

    fun appendStickers(newStickers: List<Sticker>) {
      stickers.addAll(newStickers)
      notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

      var convertView = convertView
      val holder: ViewHolder

      // New rows are inflated and their views cached in a ViewHolder stored as the tag; recycled
      // rows reuse that holder.
      if (convertView == null) {

        holder = ViewHolder()
        val layoutInflater =
          mContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        convertView = layoutInflater.inflate(
          R.layout.sticker_item,
          parent,
          false
        )

        holder.imageView = convertView.findViewById(io.veltelor.veltelor.R.id.stickers_item_image_view)
        holder.spinner = convertView.findViewById(io.veltelor.veltelor.R.id.stickers_item_spin_kit)

        convertView.tag = holder

      } else {
        holder = convertView.tag as ViewHolder
      }

      val currentSticker = stickers[position]

      // Request the next page shortly before the end of the list is reached
      if (position == count - 5 && canLoadMore) {

        mListener.onLoadMore(count)
      }

      // The spinner stays visible until Picasso reports success or failure.
      holder.spinner?.visibility = View.VISIBLE

      Picasso.get().load(ImageUrls.resolve(currentSticker.url)).into(holder.imageView,
        object : Callback {
          override fun onSuccess() {
            holder.spinner?.visibility = View.INVISIBLE
          }

          override fun onError(e: Exception?) {
            Log.e("ERROR_LOG", "Failed loading sticker number: $position")
            Log.e("ERROR_LOG", "$e")
            holder.spinner?.visibility = View.INVISIBLE
          }
        })

      // The listener is reassigned on every bind, so a recycled row selects the sticker at its
      // current position.
      holder.imageView?.setOnClickListener {
        mListener.onStickerSelected(stickers[position])
      }

      return convertView!!
    }

    override fun getItem(position: Int): Any {
      return stickers[position]
    }

    override fun getCount(): Int {
      return stickers.size
    }

    /**
     * The ID is just the position, so it is not stable across changes to the list.
     */
    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    class ViewHolder {

      var imageView: ImageView? = null
      var spinner: SpinKitView? = null
    }
  }

  /**
   * Implemented by the host activity and used only to forward presenter errors.
   */
  interface FragmentListener {

    fun displayError(code: Int)
  }

  /**
   * Implemented inside the fragment, linking adapter events to PhotoActivity and the presenter.
   */
  interface StickerListener {

    fun onStickerSelected(currentSticker: Sticker)
    fun onLoadMore(currentPosition: Int)
  }
}
