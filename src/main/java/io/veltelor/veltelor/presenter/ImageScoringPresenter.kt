/*
 * Drives an image-rating list by loading pages of images to score, sending scores and handling
 * reports. Each goes through DataProcessor with a callback that updates the view. The refresh flag
 * given to loadImagesForScoring passes straight through to showImages. Scoring gives the view no
 * feedback, because ScoreImageCallback only logs its outcome.
 */
package io.veltelor.veltelor.presenter

import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.ImageListDialogContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Image

class ImageScoringPresenter(
        private val view: ImageListDialogContract.View,
        private var dataProcessor: DataProcessor) {

    fun loadImagesForScoring(page: Int, refresh: Boolean) {
        dataProcessor.fetchImagesForScoring(page,
                object : DataProcessor.FetchingCompleteCallback<List<Image>?> {
                    override fun onSuccess(o: List<Image>?) {
                        // A null result is handled like an empty one.
                        onImagesLoaded(o)
                    }

                    fun onImagesLoaded(images: List<Image>?) {
                        if (images != null && images.isNotEmpty()) {
                            view.showImages(images,
                                    refresh)
                        } else {
                            // A null or empty page shows the finished-rating layout, and
                            // showImages is not called.
                            view.setFinishedVisible(true)
                        }
                    }

                    override fun onError(s: String?) {
                        // Every load error shows one fixed message, and the error text from
                        // DataProcessor is dropped.
                        view.displayError(R.string.error_loading_images)
                    }
                })
    }

    fun scoreImage(imageId: Int, score: Int) {
        dataProcessor.scoreImage(imageId, score,
                ScoreImageCallback())
    }

    fun reportImage(imageId: Long, reportReason: String) {
        dataProcessor.reportImage(imageId, reportReason,
                object : DataProcessor.LoadingCompleteCallback {
                    override fun onSuccess() {
                        // Success and failure of a report both go through showDialog and differ
                        // only in the string shown.
                        view.showDialog(R.string.report_success)
                    }

                    override fun onError(s: String?) {
                        view.showDialog(R.string.report_failure)
                    }
                })
    }

}
