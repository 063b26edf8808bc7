/*
 * Verifies an emailed one-time code and can request a new one for the same address. verifyCode
 * sends the email and code together. On success the returned token is saved to the session before
 * the view is notified. Errors from either call are passed to the view.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.api.poko.req.OTPLoginCredentials
import io.veltelor.veltelor.contract.AccountContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.session.TokenReceiver

class OtpVerifyPresenter(private var view: AccountContract.View, private var dataProcessor: DataProcessor, private var email: String?, private var veltelorSession: TokenReceiver) : AccountContract.Presenter {

    override fun verifyCode(code: String) {

        // The cast requires email to be non-null, and a null email throws here before any request
        // is made.
        dataProcessor.OTPLogin(OTPLoginCredentials(this.email as String, code), object: DataProcessor.FetchingCompleteCallback<String>{

            override fun onSuccess(s: String?) {
                // Saving comes first, so the token is handed to the session before logEvent runs.
                veltelorSession.saveToken(s)
                view.logEvent()
            }

            override fun onError(s: String?) {
                // The error text is passed through as is, and it may be null.
                view.showInvalidCode(s)
            }
        })
    }

    override fun resendCode() {
        // Resending reuses the email given at construction.
        dataProcessor.requestOTP(email, object : DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                Log.i("VELTELOR_LOG", "Successfully requested an OTP")
                view.showCodeResent()
            }

            override fun onError(s: String?) {
                Log.e("ERROR_LOG", "Error requesting an OTP: " + s)
                view.showResendError(s as String)
            }
        })
    }

    override fun getEmail(): String? {
        return email
    }

}
