package io.veltelor.veltelor.contract

interface IdentifierContract {

    interface View {
        /**
         * identifier is nullable, so the view must handle being given no identifier.
         */
        fun showUploadSuccess(identifier: Long?)
        fun displayError(messageId: Int)
        fun showUploadError(code: String)
    }
}
