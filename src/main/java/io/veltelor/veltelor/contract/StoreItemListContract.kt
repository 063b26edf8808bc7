package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.StoreItem

interface StoreItemListContract {

    interface View {
        fun showEmpty()
        fun setLoading(loading: Boolean)
        fun setLoadingMore(loading: Boolean)
        fun displayError(messageId: Int)
        fun showItems(storeItems: MutableList<StoreItem>, replace: Boolean)
        fun setRefreshing(refreshing: Boolean)
    }

    interface Presenter {
        /**
         * Position is a Long here, while setItemFavorite identifies items by an Int id.
         */
        fun openItem(position: Long)
        fun setItemFavorite(itemId: Int, favorite: Boolean)
    }
}
