/*
 * Declares a view that shows images with a replace flag and toggles its refresh indicator.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Image

interface ImageListContract {

    interface View {
        fun showImages(images: List<Image>, replace: Boolean)
        fun setRefreshing(refreshing: Boolean)
    }
}
