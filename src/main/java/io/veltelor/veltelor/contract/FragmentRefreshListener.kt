/*
 * Declares a callback that shows a possibly null fragment, optionally adding it to the back stack.
 */
package io.veltelor.veltelor.contract

import androidx.fragment.app.Fragment

interface FragmentRefreshListener {
    fun showFragment(fragment: Fragment?, isAddToBackStack: Boolean)
}
