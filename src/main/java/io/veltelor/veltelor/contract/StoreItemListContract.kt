package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.StoreItem

interface StoreItemListContract {

    interface View {
        fun reloadItems()
        fun setLoading(loading: Boolean)
        fun setEmptyVisible(visible: Boolean)
        fun displayError(messageId: Int)
        fun showItems(storeItems: MutableList<StoreItem>, replace: Boolean)
        fun setRefreshing(refreshing: Boolean)
    }

    interface Presenter {
        /**
         * Takes the product id as a Long, while loadItems takes an Int offset.
         */
        fun registerItemView(itemId: Long)
        fun loadItems(offset: Int, isRefreshing: Boolean)
    }
}
