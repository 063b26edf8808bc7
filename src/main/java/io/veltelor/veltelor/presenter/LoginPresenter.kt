/*
 * Turns the outcome of a Facebook login into a server login and view updates. For result code 0
 * the Facebook token is sent through the API with Retrofit's asynchronous enqueue. Its callback
 * either stores the returned auth data in the session or reports the failure to the view. Codes 1
 * and 2 only show an error resource, and any other code does nothing.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.api.VeltelorApi
import io.veltelor.veltelor.api.poko.req.FbToken
import io.veltelor.veltelor.api.poko.res.AuthModel
import io.veltelor.veltelor.contract.SettingsContract
import io.veltelor.veltelor.session.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginPresenter(private val mLoginView: SettingsContract.View, private val mVeltelorApi: VeltelorApi, private val mVeltelorSession : SessionManager) {

    // resultCode 0 sends the token to the server, 1 means the login was cancelled, 2 shows the given error
    fun onFacebookResult(resultCode: Int, token: FbToken?, errorMessageRes: Int) {
        when (resultCode) {

            0 -> {
                // The loading state turns on before the request, and every callback path below
                // turns it off first.
                mLoginView.setLoading(true, false)
                mVeltelorApi.loginWithFacebook(token).enqueue(object : Callback<AuthModel> {

                    override fun onResponse(call: Call<AuthModel>, response: Response<AuthModel>) {
                        mLoginView.setLoading(false, false)
                        // Every path except a stored token ends with the second setLoading flag
                        // set to true.
                        if (!response.isSuccessful) {
                            mLoginView.setLoading(false, true)
                            when (response.code()) {
                                // A 409 status shows the already-registered dialog and skips the
                                // message.
                                409 -> {
                                    mLoginView.showAlreadyRegistered()
                                    return
                                }
                            }
                            // Any error status other than 409 shows the HTTP reason phrase from
                            // the response.
                            mLoginView.showMessage(response.message())
                            return
                        }

                        // A successful HTTP status can still carry a body that reports failure. In
                        // that case the body's own message is shown, and it is null when the body
                        // is missing.
                        if(response.body() != null && response.body()!!.isSuccess){
                            mVeltelorSession.saveToken(response.body()!!.data)
                        }else {
                            mLoginView.showMessage(response.body()?.message)
                            mLoginView.setLoading(false, true)
                        }
                    }

                    // Network or conversion failures end here rather than in onResponse, and the
                    // throwable's message is shown as is.
                    override fun onFailure(call: Call<AuthModel>, t: Throwable) {
                        mLoginView.setLoading(false, true)
                        mLoginView.showMessage(t.message)
                        Log.e("ERROR_LOG", t.toString())
                    }

                })
            }

            1 -> mLoginView.displayError(R.string.facebook_login_cancel)

            2 -> mLoginView.displayError(errorMessageRes)
        }
    }
}
