/*
 * Loads the receipt for one order on request: DataProcessor first fetches it, then the view is
 * given the stored receipt looked up by the same order id. On failure the view shows an error and
 * closes.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.ReceiptContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Receipt

class ReceiptPresenter(
        private val view: ReceiptContract.View,
        private val dataProcessor: DataProcessor,
        private val orderId: Long?): ReceiptContract.Presenter {

    private var receipt: Receipt? = null

    override fun requestReceipt() {
        if (receipt == null) {
            dataProcessor.fetchReceipt(orderId as Long, object : DataProcessor.LoadingCompleteCallback {
                override fun onSuccess() {
                    view.showReceipt(dataProcessor.getReceiptByOrderId(orderId))
                }

                override fun onError(s: String?) {
                    Log.e("ERROR_LOG", "Error fetching receipt: $s")
                    // Only the exact text "Order not found" gets the not-found message; any other
                    // text, including null, gets the general one.
                    if (s == "Order not found") view.displayError(R.string.receipt_not_found) else view.displayError(R.string.error_message_general)
                    view.close()
                }

            })
        }
    }
}
