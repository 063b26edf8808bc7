package io.veltelor.veltelor.contract

interface RetryContract {

    interface View {
        /**
         * showRetry and hideRetry are separate calls, so each show needs a matching hide.
         */
        fun showRetry()
        fun hideRetry()
        fun displayError(messageId: Int)
    }
}
