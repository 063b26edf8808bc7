/*
 * Pairs a reward delivery checkout presenter and its view. The presenter saves delivery info,
 * checks an email and redeems the reward with an optional gift code. The view shows the reward
 * with its sponsoring brand, reports email checks, locks the confirm button, shows a redeemed
 * countdown, and shows messages or errors by resource id.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.Reward

interface DeliveryCheckoutContract {

    interface Presenter {
        fun saveDeliveryInfo(request: DeliveryInfoRequestModel)
        fun checkEmail(email: String)
        /**
         * The gift code is nullable, so implementations must handle redeeming without one.
         */
        fun redeemReward(giftcode: String?)
        fun initialize()
    }

    interface View {
        fun showRewardBrand(reward: Reward, sponsor: Brand)
        /**
         * Called after the delivery info was confirmed: the confirm button stays disabled for one
         * minute.
         */
        fun lockConfirmButton()
        fun showRedeemedCountdown()
        fun showEmailAvailable()
        fun showEmailTaken()
        fun showEmailCheckFailed()
        fun showDeliveryInfo(deliveryInfo: DeliveryInfo?)
        fun displayError(messageId: Int)
        fun showMessage(messageId: Int)
    }
}
