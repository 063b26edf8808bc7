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

    private fun displayHomeCells(
        member: Boolean,
        isRefresh: Boolean,
        offset: Int
    ) {
        // Both callers pass member as false.
        val homeCells: List<HomeCell> = mDataProcessor.getHomeCells(member, offset)
        mView.showFeed(homeCells, isRefresh)
        mView.setRefreshing(false)
        // showEmpty runs after every refresh, including when showFeed has just received cells.
        if (isRefresh) {
            mView.showEmpty()
        }
    }

    override fun loadFeed(userId: Long, offset: Int, isRefresh: Boolean, search: String?) {
        var newOffset = offset
        if (isRefresh) {
            mView.setRefreshing(true)
            // A refresh always reloads from the start, whatever offset was passed.
            newOffset = 0
        }

        mDataProcessor.fetchHomeCells(object : DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                displayHomeCells(false, isRefresh, newOffset)
            }

            override fun onError(message: String) {
                Log.e("ERROR_LOG", message)
                mView.displayError(R.string.error_loading_multiple_brands)
                // On error the cached cells are still shown after the error message, so earlier
                // content stays visible.
                displayHomeCells(false, isRefresh, newOffset)
            }
        }, userId, newOffset, isRefresh, search)
    }

    override fun search(s: String?) {
        // Sends s as a brand suggestion. Either outcome is reported only as a dialog.
        mDataProcessor.suggestBrand(s, object : DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                mView.showDialog(R.string.home_brand_suggested_success)
            }

            override fun onError(message: String) {
                mView.showDialog(R.string.home_brand_suggested_fail)
            }
        })

    }

}
