package io.veltelor.veltelor.contract

import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.Reward

interface DeliveryCheckoutContract {

    interface Presenter {
        fun saveDeliveryInfo(request: DeliveryInfoRequestModel)
        fun setStreetAddress(email: String)
        fun setRecipientName(giftcode: String?)
        fun initialize()
    }

    interface View {
        fun showRewardBrand(reward: Reward, sponsor: Brand)
        /**
         * Progress is shown and hidden by two separate calls, so every showProgress needs a
         * matching hideProgress on both the success path and the error path.
         */
        fun showProgress()
        fun hideProgress()
        fun showAddressForm()
        fun showPaymentForm()
        fun showConfirmation()
        fun showDeliveryInfo(deliveryInfo: DeliveryInfo?)
        fun displayError(messageId: Int)
        fun showMessage(messageId: Int)
    }
}
