/*
 * Declares an image grid view that shows a mutable image list with a replace flag, toggles loading
 * and refreshing separately, and reports errors.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Image

interface ImageGridContract {

    interface View {
        fun displayError(messageId: Int)
        fun setLoading(loading: Boolean)
        fun showImages(images: MutableList<Image>, replace: Boolean)
        fun setRefreshing(refreshing: Boolean)
    }
}
