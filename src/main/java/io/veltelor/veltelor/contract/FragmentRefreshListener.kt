package io.veltelor.veltelor.contract

import androidx.fragment.app.d_2

interface FragmentRefreshListener {
    /**
     * This is not a fun interface, so Kotlin code must implement it with an object, not a lambda.
     */
    fun refresh(fragment: d_2, refreshed: Boolean)
}
