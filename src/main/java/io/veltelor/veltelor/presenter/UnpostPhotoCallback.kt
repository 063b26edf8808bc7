/*
 * Callback for unposting a photo. Success does nothing, and an error is only logged with its
 * message.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.data.DataProcessor

internal class UnpostPhotoCallback: DataProcessor.LoadingCompleteCallback {
    override fun onSuccess() {
    }

    override fun onError(message: String) {
        Log.e("ERROR_LOG", "Error unposting image: $message")
    }

}
