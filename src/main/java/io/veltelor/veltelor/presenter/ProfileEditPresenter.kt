/*
 * Backs a screen that edits a user's personal details and delivery address for the fixed userId.
 * Synchronous getters read stored data straight from the data processor, and writes and fetches
 * run through callbacks that report to the view. loadDeliveryInfo first fetches from the backend
 * and then reads the stored copy, so getDeliveryInfo returns whatever the last fetch or save left
 * in storage. saveUserInfo changes the local user record only after the backend accepts the
 * change.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.api.poko.req.AdditionalUserInfo
import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel
import io.veltelor.veltelor.contract.DeliveryAddressContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.dataclasses.City
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.User

class ProfileEditPresenter(private val view: DeliveryAddressContract.View,
                           private val userId: Long, private val dataProcessor: DataProcessor) : DeliveryAddressContract.Presenter {

  override fun initialize() {
    val mUser: User? = dataProcessor.getUser(userId)
    // The user may be null, and it is passed to the view unchanged.
    view.showUser(mUser)
  }

  override fun saveUserInfo(newUserInfo: AdditionalUserInfo) {
    dataProcessor.updateAdditionalUserInfo(newUserInfo, object : DataProcessor.LoadingCompleteCallback {

      override fun onSuccess() {
        Log.i("VELTELOR_LOG", "Correctly updated the user info")
        view.displayError(R.string.change_info_confirmation)
        // The local copy is written only on success, so after a failed save the stored user still
        // holds the old values.
        dataProcessor.updateLocalUserInfo(userId, newUserInfo)
      }

      override fun onError(message: String?) {
        // Errors are sorted by comparing the message text with string resources: the email-taken
        // text is checked first, then the invalid-date text, and anything else gets the generic
        // error.
        val emailUnavailable: Boolean = (message!!.equals(view!!.getString(R.string.change_email_unavailable)))
        if (emailUnavailable) {
          view.showEmailTaken()
        } else if ((message!!.equals(view!!.getString(R.string.change_info_invalid_date)))) {
          view.displayError(R.string.change_info_invalid_date)
          // An invalid date also calls promptForBirthDate after showing the error.
          view.promptForBirthDate()
        } else {
          Log.e("ERROR_LOG", "Error updating user info: $message")
          view.displayError(R.string.error_updating_user)
        }
      }
    })
  }

  override fun saveDeliveryInfo(newDeliveryInfo: DeliveryInfoRequestModel) {
    dataProcessor.updateDeliveryInfo(newDeliveryInfo, userId, object : DataProcessor.LoadingCompleteCallback {

      override fun onSuccess() {
        Log.i("VELTELOR_LOG", "Successfully updated delivery info")
        view.displayError(R.string.change_info_confirmation)
      }

      override fun onError(message: String?) {
        Log.e("ERROR_LOG", "Error updating delivery info: $message")
        view.displayError(R.string.error_updating_deliveryinfo)
      }
    })
  }

  override fun loadDeliveryInfo() {
    dataProcessor.fetchDeliveryInfo(userId, object : DataProcessor.LoadingCompleteCallback {

      override fun onSuccess() {
        try {
          // Reads the record that the fetch just stored. Any throwable is caught and logged, and
          // the view is then not updated.
          val deliveryInfo: DeliveryInfo = dataProcessor.getDeliveryInfoByUserId(userId)
          view.showDeliveryInfo(deliveryInfo)
        } catch (e: Throwable) {
          Log.e("ERROR_LOG", "" + e)
        }
      }

      override fun onError(message: String?) {
        // A failed fetch is only logged, and the view gets no error or data.
        Log.e("ERROR_LOG", message)
      }
    })
  }

  override fun getDeliveryInfo(): DeliveryInfo? {
    return dataProcessor.getDeliveryInfoByUserId(userId)
  }

  override fun getUser(): User {
    return dataProcessor.getUser(userId)
  }

  override fun loadCities() {
    dataProcessor.fetchCities(object : DataProcessor.FetchingCompleteCallback<List<City>> {

      override fun onSuccess(data: List<City>) {
        handleCities(data)
      }

      fun handleCities(data: List<City>) {
        Log.i("VELTELOR_LOG", "Successfully fetched cities from backend")
        // The stored user's city is passed along with the fetched list.
        val mUser = dataProcessor.getUser(userId)
        view.showCities(data, mUser.city)
      }

      override fun onError(message: String?) {
        Log.e("ERROR_LOG", "Error fetching cities from backend: $message")
        view.displayError(R.string.error_loading_cities)
      }
    })
  }
}
