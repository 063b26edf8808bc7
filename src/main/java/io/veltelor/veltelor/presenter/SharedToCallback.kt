/*
 * Callback for sharedTo updates that only logs success or the error text. It holds no view, so the
 * screen gets no feedback either way.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.data.DataProcessor

internal class SharedToCallback: DataProcessor.LoadingCompleteCallback {

    override fun onSuccess() {
        Log.i("APP_LOG", "Successfully updated sharedTo for image on backend")
    }

    override fun onError(message: String) {
        Log.e("ERROR_LOG", "Error updating sharedTo for image on backend: $message")
    }

}
