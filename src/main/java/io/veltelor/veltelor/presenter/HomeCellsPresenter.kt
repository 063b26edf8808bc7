package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.HomeCellListContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.HomeCell

class HomeCellsPresenter(
        private val mView: HomeCellListContract.View,
        private var mDataProcessor: DataProcessor){

    /**
     * Never switches the refresh indicator on, only off. Unlike HomePresenter, the offset is
     * passed unchanged even on refresh. The cell cache is shared with Home's lists, so this list
     * adds to it without replacing it and reads back only the member brands.
     */
    fun loadHomeCells(offset: Int, isRefresh: Boolean) {
        mDataProcessor.fetchHomeCells(object: DataProcessor.LoadingCompleteCallback {
                    override fun onSuccess() {
                        val homeCells : List<HomeCell> = mDataProcessor.getHomeCells(true, offset)
                        mView.showHomeCells(homeCells, isRefresh)
                        mView.setRefreshing(false)
                    }
                    override fun onError(message: String) {
                        Log.e("ERROR_LOG", message)
                        // On error the view gets the error string and keeps its current cells.
                        mView.displayError(R.string.error_loading_multiple_brands)
                        mView.setRefreshing(false)
                    }

                }, -1L, offset, false, true, "")
    }

}
