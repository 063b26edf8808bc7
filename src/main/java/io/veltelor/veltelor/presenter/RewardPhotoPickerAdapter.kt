/*
 * Acts as both the presenter and the grid adapter for picking a reward image. initialize fetches
 * the reward's images through DataProcessor, and a non-empty result replaces the list, refreshes
 * the grid, attaches it through the view and shows the first image as selected. getView binds each
 * cell's thumbnail with Picasso, and onItemClick shows whichever image is tapped. selectedPosition
 * is shared by the loader and the click handler, and it keeps a repeat tap on the shown image from
 * calling showImage again.
 */
package io.veltelor.veltelor.presenter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import com.facebook.shimmer.ShimmerFrameLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.RewardImageContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.dataclasses.RewardImage
import io.veltelor.veltelor.url.ImageUrls

class RewardPhotoPickerAdapter(private var view: RewardImageContract.View, private var dataProcessor: DataProcessor, rewardId: Long?) : BaseAdapter(), RewardImageContract.Presenter {

    /**
     * The constructor's rewardId must be non-null, because it is cast to Long here when the
     * adapter is built.
     */
    private var rewardId: Long = rewardId as Long

    private var list: ArrayList<RewardImage> = ArrayList<RewardImage>()

    /**
     * -1 means nothing is selected yet, and it becomes 0 once images load.
     */
    private var selectedPosition = -1

    override fun initialize() {
        loadRewardImages()
    }

    fun loadRewardImages() {
        dataProcessor.fetchRewardImages(rewardId,
                object : DataProcessor.FetchingCompleteCallback<List<RewardImage>?> {
                    override fun onSuccess(o: List<RewardImage>?) {
                        onRewardImagesLoaded(o)
                    }

                    fun onRewardImagesLoaded(rewardImages: List<RewardImage>?) {
                        if (rewardImages != null && rewardImages.isNotEmpty()) {
                            // The new list replaces the old one before notifyDataSetChanged, so
                            // getCount and getView see the loaded images.
                            list = rewardImages as ArrayList<RewardImage>
                            this@RewardPhotoPickerAdapter.notifyDataSetChanged()
                            view.attachGridAdapter()

                            val image: RewardImage = list[0]
                            view.showImage(image)
                            selectedPosition = 0
                        } else {
                            // An empty or null list is treated as a failure and takes the same
                            // error path as a failed fetch.
                            onError("Returned image list was empty.")
                        }
                    }

                    override fun onError(s: String?) {
                        view.setLoading(false)
                        view.displayError(R.string.error_message_content)

                        Log.e("ERROR_LOG", s)
                    }
                })
    }

    override fun getView(position: Int,
                         convertView: View?,
                         parent: ViewGroup?): View {
        var viewHolder: ViewHolder
        var convertView = convertView

        // A cell is inflated only when there is no view to recycle, and its ViewHolder is stored
        // in the tag so that recycled cells skip the findViewById lookups.
        if (convertView == null) {


            val li = (parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
            convertView = li.inflate(R.layout.grid_photo_picker_card, parent, false)

            viewHolder =
                    ViewHolder()
            viewHolder.thumbnailShimmer =
                    convertView.findViewById(R.id.grid_photo_card_shimmer_layout)
            viewHolder.thumbnailImage =
                    convertView.findViewById(R.id.grid_photo_card_image)
            convertView.tag = viewHolder
        }

        viewHolder = convertView!!.tag as ViewHolder

        val photo: RewardImage = list[position]
        val image: RewardImage.Image? = photo.image

        val url: String? = ImageUrls.resolve(image?.thumbnail)

        Picasso.get()
                .load(url)
                .placeholder(R.drawable.placeholder_lightgrey)
                .into(viewHolder.thumbnailImage,
                        object : Callback {
                            override fun onSuccess() {
                                viewHolder.thumbnailImage.visibility = View.VISIBLE
                                // Once the thumbnail loads, the shimmer placeholder is hidden and
                                // its animation stopped.
                                viewHolder.thumbnailShimmer.visibility = View.GONE
                                viewHolder.thumbnailShimmer.stopShimmer()
                            }

                            override fun onError(e: Exception?) {
                                // On a failed load the shimmer stops but stays visible, and the
                                // view shows the content error.
                                viewHolder.thumbnailShimmer.stopShimmer()
                                view.displayError(R.string.error_message_content)
                            }
                        })

        // A null url stops the shimmer here as well, apart from the Picasso callback.
        if (url == null) {
            viewHolder.thumbnailShimmer.stopShimmer()
        }

        return convertView
    }

    fun getRewardImage(position: Int): RewardImage? {
        var rewardImage: RewardImage? = null

        if (position < list.size) {
            rewardImage = list[position]
        }

        return rewardImage
    }


    override fun getItem(position: Int): Any? {
        return getRewardImage(position)
    }


    override fun getCount(): Int {
        return list.size
    }


    override fun getItemId(position: Int): Long {
        return 0
    }


    override fun onItemClick(parent: AdapterView<*>?,
                             view: View?,
                             position: Int,
                             id: Long) {
        // Example: after loading, selectedPosition is 0, so tapping cell 0 does nothing, while
        // tapping cell 2 sets it to 2 and shows list[2].
        if (selectedPosition != position) {
            selectedPosition = position
            val image: RewardImage? = this.getRewardImage(position)
            image?.let {
                this.view.showImage(it)
            }
        }
    }



    private class ViewHolder {
        lateinit var thumbnailShimmer: ShimmerFrameLayout
        lateinit var thumbnailImage: ImageView
    }
}
