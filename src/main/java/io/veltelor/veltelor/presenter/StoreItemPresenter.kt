/*
 * Serves a store item detail screen with synchronous reads. getStoreItem keeps the first non-null
 * item it gets. registerStoreClick sends a click only when an item id exists. getBrand looks up
 * whatever brand id the caller passes.
 */
package io.veltelor.veltelor.presenter

import io.veltelor.veltelor.contract.StoreItemDetailContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.StoreItem

internal class StoreItemPresenter(private val mView: StoreItemDetailContract.View,
                                  private val mDataProcessor: DataProcessor,
                                  private val storeItemId: Long?): StoreItemDetailContract.Presenter {

    private var storeItem: StoreItem? = null


    override fun getStoreItem(): StoreItem? {
        // A null result is not kept, so the next call asks DataProcessor again.
        if (storeItem == null) {
            storeItem = mDataProcessor.getStoreItemById(storeItemId)
        }
        return storeItem
    }

    override fun registerStoreClick() {

        if (storeItemId != null) {
            // A null id skips the request silently; StoreClickCallback only logs the result.
            mDataProcessor.registerStoreClick(storeItemId, StoreClickCallback());
        }

    }

    override fun getBrand(brand_id: Long?): Brand? {
        return mDataProcessor.getBrand(brand_id)
    }

}
