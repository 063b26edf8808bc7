package io.veltelor.veltelor.fragments

import android.app.AlertDialog
import android.view.View

/**
 * Provides logic required to close the brand welcome dialog.
 */
internal class DialogCancelListener (
    private val dialog: AlertDialog
) : View.OnClickListener {
    /**
     * cancel() closes the dialog and also runs any registered cancel listener.
     */
    override fun onClick(v: View?) {
        dialog.cancel()
    }
}
