/*
 * Pairs a reward image view and presenter. The view shows a chosen RewardImage, attaches a grid
 * adapter, toggles loading and reports errors.
 */
package io.veltelor.veltelor.contract

import android.widget.AdapterView
import android.widget.ListAdapter
import io.veltelor.veltelor.dataclasses.RewardImage

interface RewardImageContract {

    interface View {
        fun showImage(image: RewardImage)
        fun attachGridAdapter()
        fun setLoading(loading: Boolean)
        fun displayError(messageId: Int)
    }

    /**
     * Because the presenter is itself a ListAdapter and an item click listener, one object can
     * back the grid and react to its item clicks.
     */
    interface Presenter : AdapterView.OnItemClickListener, ListAdapter {
        fun initialize()
    }
}
