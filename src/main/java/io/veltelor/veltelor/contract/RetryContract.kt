package io.veltelor.veltelor.contract

interface RetryContract {

    interface View {
        /**
         * showPublicProfile and hideRetry switch between the public pager and the private layout.
         */
        fun showPublicProfile()
        fun hideRetry()
        fun displayError(messageId: Int)
    }
}
