/*
 * Links the user's social accounts and uploads submissions by passing each request to
 * DataProcessor with an anonymous callback. Each callback turns the outcome into view calls or log
 * lines. Each method is one independent request, and the presenter keeps no state of its own
 * between them. Uploads and failed Facebook links reach the view, while Instagram results and a
 * successful Facebook link are only logged.
 */
package io.veltelor.veltelor.presenter

import android.graphics.Bitmap
import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.IdentifierContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.fragments.ShareFragment
import io.veltelor.veltelor.social.facebook.unAuthorize
import io.veltelor.veltelor.social.instagram.InstagramUser

class AccountLinkPresenter(private val view: IdentifierContract.View, private val dataProcessor: DataProcessor) {

    /**
     * On success the view gets showUploadSuccess. On failure it gets showUploadError with the
     * error message.
     */
    fun uploadSubmission(id : Long, payload : ShareFragment.SharePayload?, bitmap : Bitmap?, name : String?, description : String?) {
        dataProcessor.uploadSubmission(id, payload, bitmap, name, description, object : DataProcessor.FetchingCompleteCallback<Any?> {
            override fun onSuccess(o : Any?) {
                // The result is cast to Long? and passed on as the submission id, so a null result
                // reaches showUploadSuccess as null.
                onSubmissionUploaded(o as Long?)
            }

            fun onSubmissionUploaded(id: Long?) {
                view.showUploadSuccess(id)
            }

            override fun onError(message: String) {
                view.showUploadError(message)
            }
        })
    }

    fun updateInstagramAccount(accessToken : String, user : InstagramUser, id : Long) {
        dataProcessor.updateInstagramToken(accessToken, object : DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                Log.i("VELTELOR_LOG", "Update Instagram user info on Backend success.")
                // -1 means there is no local account to update
                if (id != -1L) dataProcessor.updateLocalInstagramInfo(id, user.username)
            }

            override fun onError(message: String) {
                // A backend failure is only logged: the view is not told, and the local account is
                // left as it was.
                Log.e("ERROR_LOG", "Update Instagram user info on Backend failure.")
            }
        })
    }

    fun connectFacebookAccount(token : String?) {
        dataProcessor.connectFacebookAccount(token, object : DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                Log.i("VELTELOR_LOG", "Successfully connected Facebook account")
            }

            override fun onError(message: String) {
                Log.e("ERROR_LOG", "Error connecting Facebook account")
                view.displayError(R.string.facebook_general_error)
                // Besides the error message, a failed connect also calls unAuthorize to drop the
                // Facebook authorization.
                unAuthorize()
            }

        })
    }
}
