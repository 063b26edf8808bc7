/*
 * Decides whether another user's profile is shown as private or public. DataProcessor fetches that
 * user, then the stored user is read back and its privacy setting picks the layout. Errors,
 * including a SQLException while reading, end in a log line and a content error on the view.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.RetryContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.User
import java.sql.SQLException

class UserProfilePresenter(
        private var view: RetryContract.View,
        private var dataProcessor: DataProcessor,
        val userId: Long) {


    fun loadAccountPrivacy() {
        dataProcessor.getOtherUser(true, userId, object : DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                try{
                    val user = dataProcessor.getUser(userId)
                    user?.let {
                        // A private account gets the private layout and a public one the pager; a
                        // null user leaves the view unchanged.
                        if (it.settings.privateAccount) {
                            view.showPrivateProfile()
                        } else {
                            view.showPublicProfile()
                        }
                    }
                } catch (e: SQLException) {
                    onError(e.toString())
                }
            }

            override fun onError(message: String) {
                Log.e("ERROR_LOG", message)
                view.displayError(R.string.error_message_content)
            }

        })
    }

    /**
     * Each read of user asks DataProcessor again, and nothing is cached here.
     */
    val user: User
        get() = dataProcessor.getUser((userId))
}
