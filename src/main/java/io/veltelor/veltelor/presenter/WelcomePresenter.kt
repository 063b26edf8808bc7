/*
 * Drives a welcome screen that collects a user's details and delivery address, checks email
 * availability and links an Instagram account, optionally for a given brand. userId is mutable:
 * initialize replaces it with the id of the loaded current user, so calls made after that use that
 * id. After saveUserInfo succeeds, the flow either marks the brand as opened and returns to it, or
 * returns to the reward. Every operation is asynchronous, and several failures are only logged
 * without telling the view.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.api.poko.req.AdditionalUserInfo
import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel
import io.veltelor.veltelor.contract.CheckoutAddressContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.dataclasses.City
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.User
import io.veltelor.veltelor.social.instagram.InstagramDataProcessor
import io.veltelor.veltelor.social.instagram.InstagramUser

class WelcomePresenter(private val view: CheckoutAddressContract.View,
                       private val dataProcessor: DataProcessor,
                       private val mInstagramDataProcessor: InstagramDataProcessor,
                       private var userId: Long, private val brandId: Long?, private val label: String?) : CheckoutAddressContract.Presenter {

  override fun initialize() {
    // The current user is requested with false as the first argument and the constructor's userId.
    dataProcessor.getCurrentUser(false, userId!!, object : DataProcessor.FetchingCompleteCallback<User> {

      override fun onSuccess(data: User?) {
        handleUser(data)
      }

      fun handleUser(mUser: User?) {
        if (mUser != null) {
          // This overwrite means that later saves, loads and the Instagram update use the loaded
          // user's id.
          userId = mUser.userId
          view.showUser(mUser)
        } else {
          // A null user goes through the same onError path, so the view shows
          // error_message_content.
          onError("Could not load information from local storage. Data processor returned null.")
        }
      }

      override fun onError(message: String) {
        Log.e("ERROR_LOG", "Error loading current user: $message")
        view.displayError(R.string.error_message_content)
      }
    })
  }

  override fun saveUserInfo(newUserInfo: AdditionalUserInfo, notOpenedFromBrand: Boolean) {
    dataProcessor.updateAdditionalUserInfo(newUserInfo, object : DataProcessor.LoadingCompleteCallback {

      override fun onSuccess() {
        Log.i("VELTELOR_LOG", "Correctly updated the user info")
        // The local record is updated before the branch, so it changes whichever way the flow
        // continues.
        dataProcessor.updateLocalUserInfo(userId, newUserInfo)
        // The brand's opened state is only changed when the flag is false (BrandWelcomeFragment
        // passes false when BrandFragment opened it); otherwise the view returns to the reward.
        if (!notOpenedFromBrand) {
          dataProcessor.changeBrandOpenedState(brandId, object : DataProcessor.LoadingCompleteCallback {

            override fun onSuccess() {
              Log.i("VELTELOR_LOG", "Successfully changed brand open state")
              // Only after the backend confirms is the stored brand marked opened and saved, and
              // then the view returns to it.
              val brand = dataProcessor.getBrand(brandId)
              brand.opened = true
              dataProcessor.updateBrand(brand)
              view.returnToBrand()
            }

            override fun onError(message: String) {
              // On failure the local brand stays unchanged, but the user info has already been
              // saved remotely and locally.
              view.displayError(R.string.brand_welcome_state_change_error)
            }
          })
        } else {
          view.returnToReward()
        }
      }

      override fun onError(message: String) {
        Log.e("ERROR_LOG", "Error updating user info: $message")
        // The message must equal "Invalid date" exactly; this case also calls promptForBirthDate.
        if ((message == "Invalid date")) {
          view.displayError(R.string.brand_welcome_invalid_date)
          view.promptForBirthDate()
        } else {
          view.displayError(R.string.error_updating_user)
        }
      }
    })
  }

  override fun saveDeliveryInfo(deliveryInfo: DeliveryInfoRequestModel) {
    dataProcessor.updateDeliveryInfo(deliveryInfo, userId!!, object : DataProcessor.LoadingCompleteCallback {

      override fun onSuccess() {
        // Success is only logged, and the view is not notified.
        Log.i("VELTELOR_LOG", "Successfully updated delivery info")
      }

      override fun onError(message: String) {
        Log.e("ERROR_LOG", "Error updating delivery info: $message")
        view.displayError(R.string.error_updating_deliveryinfo)
      }
    })
  }

  override fun loadDeliveryInfo() {
    dataProcessor.fetchDeliveryInfo(userId, object : DataProcessor.LoadingCompleteCallback {

      override fun onSuccess() {
        try {
          val mDeliveryInfo = dataProcessor.getDeliveryInfoByUserId(userId!!)
          view.showDeliveryInfo(mDeliveryInfo)
        } catch (e1: Throwable) {
          Log.e("ERROR_LOG", "" + e1)
        }
      }

      override fun onError(message: String) {
        Log.e("ERROR_LOG", message)
      }
    })
  }

  override fun getBrand(): Brand? {
    return dataProcessor.getBrand(brandId)
  }

  override fun loadCities() {
    dataProcessor.fetchCities(object : DataProcessor.FetchingCompleteCallback<List<City>> {

      override fun onSuccess(data: List<City>?) {
        handleCities(data)
      }

      fun handleCities(data: List<City>?) {
        Log.i("VELTELOR_LOG", "Successfully fetched cities from backend")
        val mUser: User? = dataProcessor.getUser(userId)
        // With no stored user, the city is null and the list is still shown.
        view.showCities(data, mUser?.city)
      }

      override fun onError(message: String) {
        Log.e("ERROR_LOG", "Error fetching cities from backend: $message")
        view.displayError(R.string.error_loading_cities)
      }
    })
  }

  override fun checkEmail(email: String) {
    dataProcessor.checkEmail(email, object : DataProcessor.FetchingCompleteCallback<Boolean> {

      // true means the address is available, and false shows it as taken.
      override fun onSuccess(data: Boolean) {
        handleEmail(data)
      }

      fun handleEmail(valid: Boolean) {
        if (valid) {
          view.showEmailAvailable()
        }
        else {
          view.showEmailTaken()
        }
      }

      override fun onError(message: String) {
        // Only the exact text "Bad Request" selects the email-error message, and any other failure
        // gets the check-failed message. Both cases then call showEmailCheckFailed.
        view.displayError(if ((message == "Bad Request")) R.string.brand_welcome_email_error else R.string.brand_welcome_email_check_failed)
        view.showEmailCheckFailed()
      }
    })
  }

  override fun linkInstagram(accessToken: String) {
    mInstagramDataProcessor.getInstagramUserInfo(accessToken, object : InstagramDataProcessor.UserInfoRequestCompleteCallback {

      override fun onSuccess(instagramUser: InstagramUser) {
        val username: String = instagramUser.getUsername()
        // The view shows the username as valid before the backend token update. If that update
        // fails it is only logged, and the view keeps showing success.
        view.showValidation(true, username)
        dataProcessor.updateInstagramToken(accessToken, object : DataProcessor.LoadingCompleteCallback {

          override fun onSuccess() {
            Log.i("VELTELOR_LOG", "Updated the instagram information on backend")
            // The username is stored locally only after the backend accepts the token.
            dataProcessor.updateLocalInstagramInfo(userId, instagramUser.getUsername())
          }

          override fun onError(message: String) {
            Log.e("ERROR_LOG", message)
          }
        })
      }

      override fun onError(errorMessage: String) {
        Log.e("ERROR_LOG", errorMessage)
        // A failed lookup reports invalid with an empty username.
        view.showValidation(false, "")
      }
    })
  }
}
