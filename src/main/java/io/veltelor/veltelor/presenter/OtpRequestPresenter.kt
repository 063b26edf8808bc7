/*
 * Requests a one-time code for an email address and reports the outcome to the view. The address
 * is kept only after a successful request, for later use through getEmail.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.contract.EmailContract
import io.veltelor.veltelor.data.DataProcessor

class OtpRequestPresenter(
    private var view: EmailContract.View,
    private var dataProcessor: DataProcessor
) : EmailContract.Presenter {

    private lateinit var mEmail: String

    override fun sendEmail(email: String) {
        dataProcessor.requestOTP(email, object : DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                // getEmail must only be called after a successful sendEmail, because reading this
                // lateinit field earlier throws.
                mEmail = email
                Log.i("VELTELOR_LOG", "Successfully requested an OTP")
                view.showEmailSent()
            }

            override fun onError(s: String?) {
                Log.e("ERROR_LOG", "Error requesting an OTP: $s")
                view.showEmailError(s as String)
            }
        })
    }

    override fun getEmail(): String {
        return mEmail
    }
}
