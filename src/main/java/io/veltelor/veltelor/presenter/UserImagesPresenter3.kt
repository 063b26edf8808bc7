/*
 * Loads pages of a user's images into a grid view, with either a refresh indicator or a loading
 * indicator. userId starts at -1, which means unset, so a caller must assign it before loading,
 * and isUserIdValid reports the same check. Every outcome, whether success, error or missing id,
 * turns both indicators off.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.ImageGridContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Image

class UserImagesPresenter3(private val view: ImageGridContract.View, private val dataProcessor: DataProcessor) {
    /**
     * -1 marks no user, and loadUserImages refuses to fetch while it holds that value.
     */
    var userId: Long? = -1

    fun loadUserImages(offset: Int, refresh: Boolean) {
        var offset = offset
        if (refresh) {
            view.setRefreshing(true)
            // A refresh always restarts at the first page: loadUserImages(40, true) fetches from
            // offset 0.
            offset = 0
        } else {
            view.setLoading(true)
        }
        if (userId != -1L) {
            // These copies let the callback read back the same page and refresh mode that this
            // request used.
            val currentOffset: Int = offset
            val currentRefresh: Boolean = refresh
            dataProcessor.fetchUserImages(refresh, offset, userId, object : DataProcessor.LoadingCompleteCallback {
                override fun onSuccess() {
                    val images: MutableList<Image> = dataProcessor.getUserImagesByOffset(currentOffset, userId)
                    // The refresh flag is forwarded so the view can tell a reload from an added
                    // page.
                    view.showImages(images, currentRefresh)
                    view.setLoading(false)
                    view.setRefreshing(false)
                }

                override fun onError(message: String) {
                    Log.e("ERROR_LOG", "Could not load submissions from dao $message")
                    view.setLoading(false)
                    view.displayError(R.string.error_loading_images)
                    view.setRefreshing(false)
                }
            })
        } else {
            Log.e("ERROR_LOG", "UserID not found")
            // No fetch is attempted, but the error and indicator reset still reach the view.
            view.displayError(R.string.error_loading_user)
            view.setLoading(false)
            view.setRefreshing(false)
        }
    }

    fun isUserIdValid(): Boolean {
        // The same sentinel test that loadUserImages uses before fetching.
        return userId != -1L
    }
}
