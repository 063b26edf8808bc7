/*
 * Pairs a presenter that supplies and sends an email with a view that shows success or an error
 * naming the address.
 */
package io.veltelor.veltelor.contract

interface EmailContract {

    interface View {
        fun showEmailSent()
        fun showEmailError(email: String)
    }

    interface Presenter {
        fun getEmail(): String
        fun sendEmail(email: String)
    }
}
