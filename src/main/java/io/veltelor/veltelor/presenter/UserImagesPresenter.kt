/*
 * Loads a user's submitted images a page at a time: DataProcessor fetches them first, then the
 * page at the given offset is read back and shown. The refresh flag goes to both calls, and the
 * refreshing indicator is turned off on success and on failure.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.contract.ImageListContract
import io.veltelor.veltelor.data.DataProcessor

class UserImagesPresenter(
        private val view: ImageListContract.View,
        private var dataProcessor: DataProcessor,
        private val userId: Long) {

    fun loadUserImages(offset: Int, refresh: Boolean) {
        dataProcessor.fetchUserImages(refresh, offset, userId,
                object : DataProcessor.LoadingCompleteCallback {
                    override fun onSuccess() {
                        val images = dataProcessor.getUserImagesByOffset(offset,
                                userId)
                        view.showImages(images,
                                refresh)

                        view.setRefreshing(false)
                    }

                    override fun onError(message: String) {
                        Log.e("ERROR_LOG",
                                "Could not load submissions from dao $message")
                        view.setRefreshing(false)
                    }
                })
    }


}
