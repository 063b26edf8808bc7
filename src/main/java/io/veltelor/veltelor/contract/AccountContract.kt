package io.veltelor.veltelor.contract

/**
 * Declared as a class, not an interface, although it only nests View and Presenter.
 */
class AccountContract {

    interface View {
        fun showResendError(email: String)
        fun showInvalidCode(email: String?)
        fun showCodeResent()
        fun logEvent()
    }

    interface Presenter {
        fun verifyCode(email: String)
        fun resendCode()
        fun getEmail(): String?
    }
}
