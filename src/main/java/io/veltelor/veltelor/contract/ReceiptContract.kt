/*
 * Pairs a presenter that requests a receipt with a view that shows a possibly null Receipt,
 * closes, or reports an error.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Receipt

interface ReceiptContract {

    interface View {
        fun showReceipt(receipt: Receipt?)
        fun close()
        fun displayError(messageId: Int)
    }

    interface Presenter {
        fun requestReceipt()
    }
}
