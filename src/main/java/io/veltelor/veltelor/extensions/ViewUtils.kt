package io.veltelor.veltelor.extensions

import android.view.View

/**
 * Click helper: runs the action each time the view is clicked.
 */
object ViewUtils {
    @JvmStatic
    fun setOnClickAction(view: View, action: () -> Unit) {
        view.setOnClickListener { action() }
    }
}

/**
 * Extension form of [ViewUtils.setOnClickAction].
 */
fun View.setOnClickAction(action: () -> Unit) = ViewUtils.setOnClickAction(this, action)
