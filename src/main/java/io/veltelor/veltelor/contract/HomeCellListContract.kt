/*
 * Declares a view that shows home cells with a replace flag, toggles refreshing, and reports
 * errors by message id.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.HomeCell

interface HomeCellListContract {

    interface View {
        fun displayError(messageId: Int)
        fun showHomeCells(homeCells: List<HomeCell>, replace: Boolean)
        fun setRefreshing(refreshing: Boolean)
    }
}
