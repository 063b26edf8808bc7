/*
 * Pairs a home feed presenter with its view. The presenter suggests a brand and loads a page of
 * cells for a category. The view shows the feed with a replace flag, an empty state, a refresh
 * indicator, a dialog, or an error.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.HomeCell

interface HomeFeedContract {

    interface View {
        fun showEmpty()
        fun showFeed(cells: List<HomeCell>, replace: Boolean)
        fun setRefreshing(refreshing: Boolean)
        fun showDialog(dialogId: Int)
        fun displayError(messageId: Int)
    }

    interface Presenter {
        fun suggestBrand(query: String?)
        /**
         * The query is nullable here and in suggestBrand, so both must handle a missing search
         * text.
         */
        fun loadFeed(categoryId: Long, page: Int, replace: Boolean, query: String?)
    }
}
