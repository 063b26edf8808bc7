/*
 * Declares a view that shows claimed items, with a replace flag, and toggles its refresh
 * indicator.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.poko.ClaimedItem

interface ClaimedItemListContract {

    interface View {
        fun showClaimedItems(claims: List<ClaimedItem>, replace: Boolean)
        fun setRefreshing(refreshing: Boolean)
    }
}
