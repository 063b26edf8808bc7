/*
 * Loads one page of home cells for a user and hands it to the view. The data processor is asked to
 * fetch first. Only when it reports success is the page read back from the processor and shown,
 * with isRefresh passed through. Either outcome ends the view's refreshing state.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.HomeListContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.data.DataProcessor.LoadingCompleteCallback

class HomeCellsPresenter2 internal constructor(private val mView: HomeListContract.View,
                                               private var mDataProcessor: DataProcessor,
                                               private val userId: Long) {

    fun loadHomeCells(page: Int, isRefresh: Boolean) {
        // The Long user id is narrowed with toInt(), which keeps only the low 32 bits.
        mDataProcessor.fetchHomeCellsForUser(object : LoadingCompleteCallback {
            override fun onSuccess() {
                val newList = mDataProcessor.getHomeCells(false, page)
                mView.showFeed(newList, isRefresh)
                mView.setRefreshing(false)
            }

            override fun onError(message: String) {
                Log.e("ERROR_LOG", message)
                mView.displayError(R.string.error_loading_multiple_brands)
                mView.setRefreshing(false)
            }
        }, page, isRefresh, userId.toInt())
    }

}
