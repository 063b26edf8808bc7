/*
 * Shows photos one at a time in a horizontal list that the user cannot scroll by hand, and lets
 * the user star-rate or report each photo before moving on to the next. Pages of Image arrive
 * through showImages and go into PhotoAdapter. The adapter tracks the photo currently being rated,
 * asks for more near the end of its list, and uses ItemListener to fill the user and brand header
 * or to show the finished layout. A rating or a report reads the current item, hands it to the
 * presenter, then calls advanceItem to move the adapter position and scroll the list. The host
 * context must implement PhotoRateListener, and onCreate must build the listener and adapter
 * before onViewCreated uses them.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.activities.AppActivity
import io.veltelor.veltelor.contract.ImageListDialogContract
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.extensions.ViewUtils
import io.veltelor.veltelor.custom.SquareImageView
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Image
import io.veltelor.veltelor.presenter.ImageScoringPresenter
import io.veltelor.veltelor.util.ConfirmationToast
import kotlin.math.ceil

class PhotoRateFragment : Fragment(), View.OnClickListener, ImageListDialogContract.View {

  private lateinit var adapter: PhotoAdapter
  private lateinit var itemListener: ItemListener
  private lateinit var presenter: ImageScoringPresenter
  private lateinit var listener: PhotoRateListener
  private lateinit var sharedStorage: SharedPreferences

  /**
   * The dialog shows these strings and sends back the one at the chosen index, so the order shown
   * and the order sent must stay the same.
   */
  private val reportReasons = ArrayList<String>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val dataProcessor = DataProcessor(activity)
    presenter = ImageScoringPresenter(this, dataProcessor)
    sharedStorage = requireActivity().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE)
    // This must come before the adapter is built, because PhotoAdapter takes itemListener in its
    // constructor and reading a lateinit before it is set throws.
    createItemListener()
    adapter = PhotoAdapter(itemListener)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_photo_rate, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // offset the content by the status bar height
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // On API 28 and above the root is padded at the top by the status bar height, so content is
      // not drawn under the bar.
      view.setPadding(0, (requireActivity() as AppActivity).getStatusBarHeight(), 0, 0)
    }

    requireView().findViewById<TextView>(ViewIds.backButton).setOnClickListener {
      if (isAdded) {
        requireActivity().onBackPressed()
      }
    }

    requireView().findViewById<RecyclerView>(ViewIds.photoRecyclerView).adapter = adapter
    requireView().findViewById<RecyclerView>(ViewIds.photoRecyclerView).layoutManager =
        LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
    // TouchBlocker stops hand scrolling, so only advanceItem moves the list and the visible photo
    // stays in step with the adapter position.
    requireView().findViewById<RecyclerView>(ViewIds.photoRecyclerView)
        .addOnItemTouchListener(TouchBlocker())

    requireView().findViewById<TextView>(ViewIds.infoButton).setOnClickListener(this)
    requireView().findViewById<LinearLayout>(ViewIds.infoLayout).setOnClickListener(this)

    ViewUtils.setOnClickAction(requireView().findViewById<AppCompatButton>(ViewIds.reportButton)) {
      val ratingBar = requireView().findViewById<RatingBar>(ViewIds.ratingBar)
      // A locked (indicator) bar means a rating has just been sent, so reporting is ignored until
      // advanceItem unlocks the bar. At the end of the list the bar stays locked.
      if (!ratingBar.isIndicator && isAdded) {
        MaterialDialog.Builder(requireContext()).title("Report Photo")
            .items(reportReasons)
            .itemsCallback { dialog, itemView, position, text ->
              val image = adapter.getCurrentItem()
              if (image != null) {
                // The position in the dialog indexes the same reportReasons list that filled it.
                presenter.reportImage(image.imageId, reportReasons[position])
              }
              // The list advances even when there was no current item to report.
              advanceItem()
            }.negativeText("Cancel").typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
            .show()
      }
    }

    val ratingBar = requireView().findViewById<RatingBar>(ViewIds.ratingBar)
    ratingBar.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
      override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
        if (fromUser) {
          // Partial stars round up, so 2.5 becomes 3 and the bar is snapped to whole stars.
          // Setting the rating from code calls back with fromUser false, so the snap does not fire
          // a second send.
          val rounded = ceil(rating).toInt()
          ratingBar!!.rating = rounded.toFloat()
          // Dragging down to zero only resets the bar and sends nothing.
          if (rating != 0f) {
            // Locking the bar stops a second touch from sending another rating for the same photo.
            ratingBar.setIsIndicator(true)
            sendRating(rounded)
          }
        }
      }
    }

    showInfoOnce()
    populateReportReasons()

    // The first page starts at offset 0 and replaces any items already held.
    presenter.loadImagesForScoring(0, true)
  }

  override fun showImages(submissions: List<Image>, replace: Boolean) {
    // an empty page or one that is not a multiple of 10 is the last one
    if (submissions.isEmpty() || (submissions.size % 10) != 0) {
      adapter.setHasMore(false)
    }
    if (replace) {
      adapter.replaceItems(submissions)
    } else {
      adapter.appendItems(submissions)
    }
  }

  private fun createItemListener() {
    itemListener = object : ItemListener {
      // The adapter passes its current item count as noItems, which is the offset of the next
      // page.
      override fun loadPage(noItems: Int, replace: Boolean) {
        presenter.loadImagesForScoring(noItems, replace)
      }

      override fun onImageShown(image: Image) {
        bindImage(image)
      }

      override fun onEndReached(finished: Boolean) {
        setFinishedVisible(finished)
      }

      override fun displayError(errorCode: Int) {
        this@PhotoRateFragment.displayError(errorCode)
      }
    }
  }

  /**
   * The first time this runs, the info overlay is shown and a flag is added to a stored string
   * set. The set is copied before it is changed, because SharedPreferences does not allow the set
   * it returns to be modified. If the set is missing, the empty default counts as never shown.
   */
  private fun showInfoOnce() {
    // show the info layout only the first time
    val guideRegistry =
        sharedStorage.getStringSet("STARTUP_GUIDE_PREFERENCES", HashSet<String>()) as HashSet<String>?
    if (guideRegistry != null && !guideRegistry.contains("RATE_PHOTO_INFO_VIEWED")) {
      val set = HashSet(guideRegistry)
      requireView().findViewById<LinearLayout>(ViewIds.infoLayout)?.visibility = View.VISIBLE
      set.add("RATE_PHOTO_INFO_VIEWED")
      sharedStorage.edit().putStringSet("STARTUP_GUIDE_PREFERENCES", set).apply()
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    if (context is PhotoRateListener) {
      listener = context
    } else {
      // Failing here stops the fragment from running without a host to pass errors to.
      throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }
  }

  override fun onDetach() {
    super.onDetach()
  }

  /**
   * The list is cleared first, so running onViewCreated again does not add duplicate reasons.
   */
  private fun populateReportReasons() {
    reportReasons.clear()
    reportReasons.add(getString(R.string.report_quality_low))
    reportReasons.add(getString(R.string.report_stolen))
    reportReasons.add(getString(R.string.report_inappropriate))
    reportReasons.add(getString(R.string.report_spam))
    reportReasons.add(getString(R.string.report_not_relevant))
    reportReasons.add(getString(R.string.report_duplicate))
  }

  /**
   * Tapping the info button shows the overlay, and tapping the overlay hides it.
   * PHOTO_RATE_INFO_SHOWN is written only if it is still absent, so later taps do not rewrite it.
   */
  override fun onClick(v: View) {
    when (v.id) {
      R.id.fragment_photo_rate_info_button_layout -> {
        requireView().findViewById<LinearLayout>(ViewIds.infoLayout).visibility = View.VISIBLE
      }
      R.id.fragment_photo_rate_info_layout -> {
        requireView().findViewById<LinearLayout>(ViewIds.infoLayout).visibility = View.GONE
        if (sharedStorage.getLong("PHOTO_RATE_INFO_SHOWN", -1L) == -1L) {
          sharedStorage.edit().putLong("PHOTO_RATE_INFO_SHOWN", 1L).apply()
        }
      }
      R.id.fragment_photo_rate_main_layout -> {
        if (isAdded) {
          requireActivity().onBackPressed()
        }
      }
      else -> {
      }
    }
  }

  /**
   * The toast is skipped once the fragment is no longer attached, because requireActivity would
   * throw.
   */
  override fun showDialog(resId: Int) {
    if (isAdded) {
      ConfirmationToast().createConfirmationToast(requireActivity(), resId).show()
    }
  }

  /**
   * This forwards to the host captured in onAttach.
   */
  override fun displayError(errorCode: Int) {
    listener.displayError(errorCode)
  }

  interface PhotoRateListener {
    fun displayError(errorCode: Int)
  }

  interface ItemListener {
    fun loadPage(noItems: Int, replace: Boolean)
    fun onImageShown(image: Image)
    fun onEndReached(finished: Boolean)
    fun displayError(errorCode: Int)
  }

  /**
   * The adapter keeps its own position, the index of the photo being rated, which is separate from
   * the positions RecyclerView passes when it binds.
   */
  private class PhotoAdapter(private val listener: ItemListener) :
      RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {

    private var position = 0
    private val items = ArrayList<Image>()
    /**
     * Once false, no more pages are requested from bind.
     */
    private var hasMore = true

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
      holder.bind(items[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
      val itemView =
          LayoutInflater.from(parent.context).inflate(R.layout.photo_rate_item, parent, false)
      return PhotoViewHolder(itemView)
    }

    override fun getItemCount(): Int {
      return items.size
    }

    /**
     * Past the end of items, this reports an application error and returns null instead of
     * throwing, and callers skip the presenter call.
     */
    fun getCurrentItem(): Image? {
      if (this.position >= items.size) {
        listener.displayError(R.string.error_message_application)
        return null
      }
      return items[this.position]
    }

    fun appendItems(newList: List<Image>) {
      items.addAll(newList)
      // notifyDataSetChanged rebinds the visible rows, which runs the page check and header update
      // in bind again.
      notifyDataSetChanged()
    }

    fun replaceItems(newList: List<Image>) {
      items.clear()
      items.addAll(newList)
      notifyDataSetChanged()
    }

    fun setHasMore(hasMore: Boolean) {
      this.hasMore = hasMore
    }

    /**
     * For example, with 10 items and position 9, position becomes 10, onEndReached(true) shows the
     * finished layout and -1 is returned. The position stays past the end, so any later
     * getCurrentItem returns null. Otherwise the header is updated and the new index is returned
     * for scrolling.
     */
    fun advancePosition(): Int {
      position++
      if (position >= items.size) {
        listener.onEndReached(true)
        return -1
      }
      listener.onImageShown(items[position])
      return position
    }

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

      fun bind(submission: Image, position: Int) {
        // For example, with 10 items, binding index 5 requests a page at offset 10 that will be
        // appended.
        if (position == itemCount - 5 && hasMore) {
          listener.loadPage(itemCount, false)
        }

        // Only the row at the current rating position updates the header, so neighbouring rows
        // bound ahead of time do not overwrite it.
        if (position == this@PhotoAdapter.position) {
          listener.onImageShown(submission)
        }

        val creator =
            Picasso.get().load(ImageUrls.resolve(submission.image.original))
                .placeholder(R.drawable.placeholder_lightgrey)
        creator.into(itemView.findViewById<SquareImageView>(ViewIds.photoItemImage))
      }
    }
  }

  /**
   * This fills the header with the uploader's picture and full name and the brand's logo and name.
   * A null image leaves the header unchanged.
   */
  private fun bindImage(image: Image?) {
    if (image != null) {
      Picasso.get().load(ImageUrls.resolve(image.userProfilePicture)).placeholder(
          R.drawable.placeholder_lightgrey).into(
          requireView().findViewById<CircleImageView>(ViewIds.userImage))
      requireView().findViewById<TextView>(ViewIds.username).text =
          String.format("%s %s", image.userFirstName, image.userLastName)
      Picasso.get().load(ImageUrls.resolve(image.brandLogoUrl)).placeholder(
          R.drawable.placeholder_lightgrey).into(
          requireView().findViewById<CircleImageView>(ViewIds.brandLogo))
      requireView().findViewById<TextView>(ViewIds.brandName).text = image.brandName
    }
  }

  /**
   * Passing true swaps all rating controls and the header for the finished layout, and false does
   * the reverse. Both branches hide the loading spinner.
   */
  override fun setFinishedVisible(visible: Boolean) {
    if (visible) {
      requireView().findViewById<CircleImageView>(ViewIds.brandLogo).visibility = View.GONE
      requireView().findViewById<TextView>(ViewIds.brandName).visibility = View.GONE
      requireView().findViewById<RecyclerView>(ViewIds.photoRecyclerView).visibility = View.GONE
      requireView().findViewById<TextView>(ViewIds.yourRating).visibility = View.GONE
      requireView().findViewById<RatingBar>(ViewIds.ratingBar).visibility = View.GONE
      requireView().findViewById<AppCompatButton>(ViewIds.reportButton).visibility = View.GONE
      requireView().findViewById<RelativeLayout>(ViewIds.userAndBrandLayout).visibility =
          View.GONE
      setLoading(false)
      requireView().findViewById<LinearLayout>(ViewIds.finishedRatingLayout).visibility = View.VISIBLE
    } else {
      requireView().findViewById<CircleImageView>(ViewIds.brandLogo).visibility = View.VISIBLE
      requireView().findViewById<TextView>(ViewIds.brandName).visibility = View.VISIBLE
      requireView().findViewById<RecyclerView>(ViewIds.photoRecyclerView).visibility = View.VISIBLE
      requireView().findViewById<TextView>(ViewIds.yourRating).visibility = View.VISIBLE
      requireView().findViewById<RatingBar>(ViewIds.ratingBar).visibility = View.VISIBLE
      requireView().findViewById<AppCompatButton>(ViewIds.reportButton).visibility = View.VISIBLE
      requireView().findViewById<RelativeLayout>(ViewIds.userAndBrandLayout).visibility =
          View.VISIBLE
      setLoading(false)
      requireView().findViewById<LinearLayout>(ViewIds.finishedRatingLayout).visibility = View.GONE
    }
  }

  fun setLoading(loading: Boolean) {
    requireView().findViewById<ProgressBar>(ViewIds.loadingScoreImages).visibility =
        if (loading) {
          View.VISIBLE
        } else {
          View.GONE
        }
  }

  /**
   * The id is converted to Int for scoring but passed unconverted when reporting. The list
   * advances whether or not there was a current item.
   */
  private fun sendRating(rating: Int) {
    val image = adapter.getCurrentItem()
    if (image != null) {
      presenter.scoreImage(image.imageId.toInt(), rating)
    }
    advanceItem()
  }

  /**
   * At the end of the list this returns early, and the bar stays locked behind the finished
   * layout. Otherwise the list scrolls to the new photo and the bar is cleared before it is
   * unlocked. The clear happens from code, so it sends no rating.
   */
  private fun advanceItem() {
    val nextPosition = adapter.advancePosition()
    if (nextPosition == -1) {
      return
    }
    requireView().findViewById<RecyclerView>(ViewIds.photoRecyclerView).smoothScrollToPosition(
        nextPosition)
    requireView().findViewById<RatingBar>(ViewIds.ratingBar).rating = 0f
    requireView().findViewById<RatingBar>(ViewIds.ratingBar).setIsIndicator(false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  // consumes every touch on the list so it cannot be scrolled by hand
  private class TouchBlocker : RecyclerView.SimpleOnItemTouchListener() {
    /**
     * Intercepting every event keeps both drags and flings away from the list's own scrolling.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
      return true
    }
  }
}
