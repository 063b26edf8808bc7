/*
 * Drives the home feed and brand suggestions. loadFeed resets the offset on refresh and fetches
 * cells. displayHomeCells then picks which cached cells to read and show, and turns the indicator
 * off. Even a failed fetch still displays whatever cells can be read. suggestBrand reports its
 * outcome only as a success or failure dialog.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.HomeFeedContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.HomeCell

class HomePresenter(
    private val mView: HomeFeedContract.View,
    private val mDataProcessor: DataProcessor
) : HomeFeedContract.Presenter {

    /**
     * bucketId comes from loadFeed's userId, and -1 marks the top level. For example, bucket 5
     * reads getHomeCells(5, offset). Bucket -1 with an empty search reads the root bucket. Bucket
     * -1 with search "shoes" reads getHomeCells(false, offset).
     */
    private fun displayHomeCells(
        bucketId: Long,
        search: String?,
        isRefresh: Boolean,
        offset: Int
    ) {
        // The cell cache is shared with the profile's Following list, so a level reads only its
        // own cells; a search from the top level reads every cell that it fetched.
        val homeCells: List<HomeCell> = when {
            bucketId != -1L -> mDataProcessor.getHomeCells(bucketId, offset)
            search.isNullOrEmpty() -> mDataProcessor.getHomeCells(HomeCell.ROOT_PARENT_BUCKET_ID, offset)
            else -> mDataProcessor.getHomeCells(false, offset)
        }
        mView.showFeed(homeCells, isRefresh)
        mView.setRefreshing(false)
        if (isRefresh) {
            mView.showEmpty()
        }
    }

    override fun loadFeed(userId: Long, offset: Int, isRefresh: Boolean, search: String?) {
        // On refresh the offset becomes 0 for both the fetch and the later read; a refresh
        // requested at offset 40 loads from 0.
        var newOffset = offset
        if (isRefresh) {
            mView.setRefreshing(true)
            newOffset = 0
        }

        mDataProcessor.fetchHomeCells(object : DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                displayHomeCells(userId, search, isRefresh, newOffset)
            }

            override fun onError(message: String) {
                Log.e("ERROR_LOG", message)
                mView.displayError(R.string.error_loading_multiple_brands)
                // After the error is shown, the cells are still read and displayed, so the list
                // and the refresh indicator are updated on failure too.
                displayHomeCells(userId, search, isRefresh, newOffset)
            }
        }, userId, newOffset, isRefresh, search)
    }

    override fun suggestBrand(s: String?) {
        mDataProcessor.suggestBrand(s, object : DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                mView.showDialog(R.string.home_brand_suggested_success)
            }

            override fun onError(message: String) {
                // The failure message is ignored, so the view always shows the same failure
                // dialog.
                mView.showDialog(R.string.home_brand_suggested_fail)
            }
        })

    }

}
