/*
 * Pairs a checkout address presenter and its view. The presenter loads cities and delivery info,
 * saves delivery and user details, checks an email and links an Instagram access token. The view
 * shows each result, reports email availability as available, taken or failed, or returns to a
 * brand or reward screen. Nothing here fixes the order of calls beyond what an implementation
 * enforces.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.api.poko.req.AdditionalUserInfo
import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel
import io.veltelor.veltelor.dataclasses.City
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.User

interface CheckoutAddressContract {

    interface Presenter {
        fun saveDeliveryInfo(request: DeliveryInfoRequestModel)
        fun getBrand(): Brand?
        fun saveUserInfo(additionalUserInfo: AdditionalUserInfo, notOpenedFromBrand: Boolean)
        fun linkInstagram(accessToken: String)
        fun checkEmail(email: String)
        fun loadDeliveryInfo()
        fun loadCities()
        fun initialize()
    }

    interface View {
        fun showDeliveryInfo(deliveryInfo: DeliveryInfo?)
        /**
         * Both the city list and the selected city are nullable, so the view must handle either
         * one being absent.
         */
        fun showCities(cities: List<City>?, selectedCity: City?)
        fun returnToBrand()
        fun showEmailAvailable()
        fun showEmailTaken()
        fun showEmailCheckFailed()
        fun returnToReward()
        fun promptForBirthDate()
        fun showUser(user: User)
        fun showValidation(complete: Boolean, next: String)
        fun displayError(messageId: Int)
    }
}
