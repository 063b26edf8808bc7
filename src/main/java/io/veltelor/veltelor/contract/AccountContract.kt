/*
 * Pairs the view and presenter of a code verification screen: the presenter verifies or resends a
 * code and may supply an email, and the view shows each outcome.
 */
package io.veltelor.veltelor.contract

class AccountContract {

    interface View {
        fun showResendError(message: String)
        fun showInvalidCode(message: String?)
        fun showCodeResent()
        fun logEvent()
    }

    interface Presenter {
        fun verifyCode(code: String)
        fun resendCode()
        fun getEmail(): String?
    }
}
