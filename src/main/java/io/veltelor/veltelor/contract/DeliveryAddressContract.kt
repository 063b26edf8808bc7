/*
 * Pairs a delivery address presenter and its view. The presenter loads cities and delivery info,
 * saves delivery and user details, and exposes the user and current delivery info. The view shows
 * these, prompts for a birth date, reports a taken email or an error, and resolves string
 * resources for the presenter.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.api.poko.req.AdditionalUserInfo
import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel
import io.veltelor.veltelor.dataclasses.City
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.User

interface DeliveryAddressContract {

    interface Presenter {
        fun saveDeliveryInfo(request: DeliveryInfoRequestModel)
        fun getDeliveryInfo(): DeliveryInfo?
        fun getUser(): User
        fun saveUserInfo(additionalUserInfo: AdditionalUserInfo)
        fun loadDeliveryInfo()
        fun loadCities()
        fun initialize()
    }

    interface View {
        fun showDeliveryInfo(deliveryInfo: DeliveryInfo)
        fun showCities(cities: List<City>, selectedCity: City?)
        fun promptForBirthDate()
        fun showEmailTaken()
        /**
         * showUser accepts a null User even though getUser returns a non-null one.
         */
        fun showUser(user: User?)
        fun displayError(messageId: Int)
        /**
         * Lets the presenter turn a resource id into text without holding a context itself.
         */
        fun getString(id: Int): String
    }
}
