package io.veltelor.veltelor.fragments

import android.app.AlertDialog
import android.view.View

internal class DialogCancelListener(private val dialog: AlertDialog?) : View.OnClickListener {
    override fun onClick(view: View) {
        // Throws when built with a null dialog. cancel also dismisses it.
        dialog!!.cancel()
    }
}
