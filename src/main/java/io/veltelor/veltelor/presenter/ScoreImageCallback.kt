/*
 * Handles the outcome of an image score by logging it, with success at info level and failure at
 * error level with its message.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.data.DataProcessor

class ScoreImageCallback : DataProcessor.LoadingCompleteCallback {
    override fun onSuccess() {
        Log.i("VELTELOR_LOG",
                "Successfully score image")
    }

    override fun onError(s: String?) {
        Log.e("ERROR_LOG",
                "Could not score image: $s")
    }
}
