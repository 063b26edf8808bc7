package io.veltelor.veltelor.contract

interface EmailContract {

    interface View {
        fun showEmailSent()
        fun showEmailError(email: String)
    }

    interface Presenter {
        /**
         * getEmail may return null, while sendEmail requires a non-null address.
         */
        fun getEmail(): String?
        fun sendEmail(email: String)
    }
}
