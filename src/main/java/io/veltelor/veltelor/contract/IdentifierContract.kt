package io.veltelor.veltelor.contract

interface IdentifierContract {

    interface View {
        /**
         * postId is nullable, so the view must handle being given no post id.
         */
        fun showUploadSuccess(postId: Long?)
        fun displayError(messageId: Int)
        fun showUploadError(message: String)
    }
}
