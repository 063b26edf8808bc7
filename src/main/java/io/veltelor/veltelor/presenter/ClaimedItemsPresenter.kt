/*
 * Loads pages of claimed items by offset. A refresh first turns the indicator on. After the fetch
 * succeeds, the items for that offset are read back and shown. The indicator is turned off on both
 * success and error.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.contract.ClaimedItemListContract
import io.veltelor.veltelor.data.DataProcessor

class ClaimedItemsPresenter(
    private val mView: ClaimedItemListContract.View,
        private val mDataProcessor: DataProcessor) {

    fun loadClaimedItems(offset: Int, isRefresh: Boolean) {
        if (isRefresh) {
            mView.setRefreshing(true)
        }

        mDataProcessor.fetchClaimedItems(offset, isRefresh, object: DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                val claimedItems = mDataProcessor.getClaimedItems(offset)
                // A null result skips the list update but still stops the refresh indicator.
                if(claimedItems != null) {
                    mView.showClaimedItems(claimedItems, isRefresh)
                }
                mView.setRefreshing(false)
            }
            override fun onError(s: String?) {
                // The error text s is not included in the log.
                Log.e("ERROR_LOG", "Unable to fetch claimed items")
                mView.setRefreshing(false)
            }

        })
    }
}
