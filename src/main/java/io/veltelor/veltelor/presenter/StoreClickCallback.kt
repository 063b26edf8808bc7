/*
 * Callback for store click registration that only logs the outcome. A null error message shows up
 * as "null" in the log text.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.data.DataProcessor

internal class StoreClickCallback: DataProcessor.LoadingCompleteCallback {

    override fun onSuccess() {
        Log.i("APP_LOG", "Successfully registered the click")
    }

    override fun onError(s: String?) {
        Log.e("ERROR_LOG", "Failed to register the click: $s")
    }

}
