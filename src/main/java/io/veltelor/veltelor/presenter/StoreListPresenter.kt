package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.StoreItemListContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.StoreItem

internal class StoreListPresenter(private val mView: StoreItemListContract.View,
                                  private val mDataProcessor: DataProcessor,
                                  private val brandId: Long?): StoreItemListContract.Presenter {

    /**
     * offset is used for both the fetch and the read-back below.
     */
    override fun loadItems(offset: Int, isRefreshing: Boolean) {
        if (isRefreshing) {
            mView.setRefreshing(true);
        } else {
            mView.setLoading(true);
        }

        mDataProcessor.fetchStoreItems(brandId, isRefreshing, offset,
                object: DataProcessor.LoadingCompleteCallback {

            override fun onSuccess() {

                // The same offset as the fetch, so the items read back belong to the page just
                // fetched.
                val storeItems: MutableList<StoreItem> = mDataProcessor.getStoreItemsByOffset(brandId, offset)
                // Only an empty first page passes true to setEmptyVisible; an empty next page
                // keeps the items already shown.
                mView.setEmptyVisible(storeItems.isEmpty() && offset == 0)
                mView.showItems(storeItems, isRefreshing)
                mView.setRefreshing(false)
                mView.setLoading(false)
            }

            override fun onError(errorMessage: String?) {
                mView.setRefreshing(false);
                mView.setLoading(false);
                Log.e("ERROR_LOG", "Error fetching store items: $errorMessage")
                mView.displayError(R.string.store_item_loading_error)
            }

        })

    }

    /**
     * reloadItems is called only after the view is registered; a failure is only logged.
     */
    override fun registerItemView(itemId: Long) {
        mDataProcessor.registerStoreView(itemId, object: DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                mView.reloadItems()
                Log.i("APP_LOG", "updated the view successfully.")
            }

            override fun onError(message: String) {
                Log.e("ERROR_LOG", "Error not able to add view: $message")
            }

        })

    }
}
