package io.veltelor.veltelor.contract

interface RetryContract {

    interface View {
        /**
         * showPublicProfile and showPrivateProfile switch between the public pager and the
         * private layout.
         */
        fun showPublicProfile()
        fun showPrivateProfile()
        fun displayError(messageId: Int)
    }
}
