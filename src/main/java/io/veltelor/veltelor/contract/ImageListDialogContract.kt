/*
 * Declares a dialog view that shows images with a replace flag, toggles a finished control, shows
 * a dialog by id, and reports errors.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Image

interface ImageListDialogContract {

    interface View {
        fun setFinishedVisible(visible: Boolean)
        fun displayError(messageId: Int)
        fun showImages(images: List<Image>, replace: Boolean)
        fun showDialog(dialogId: Int)
    }
}
