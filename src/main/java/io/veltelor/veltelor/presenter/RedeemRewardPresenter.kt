/*
 * Drives a reward checkout screen. initialize runs a chain of fetches: reward, then brand, then
 * delivery info, each started only from the previous success callback. Each step reads its result
 * back from DataProcessor rather than getting it from the callback. The reward's brand id is kept
 * in brandId so redeemReward can send it with the gift code. checkEmail, redeemReward and
 * saveDeliveryInfo are separate requests that turn their callback outcome into view messages. A
 * reward or brand failure stops the chain with reward_loading_error, while delivery info failures
 * are only logged.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel
import io.veltelor.veltelor.contract.DeliveryCheckoutContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.Reward

/**
 * userId is used only by the delivery info fetch and save. rewardId goes into the initial reward
 * fetch, redemption and the delivery save.
 */
internal class RedeemRewardPresenter(private val mView: DeliveryCheckoutContract.View, val userId: Long,
                                     val rewardId: Long, private val mDataProcessor: DataProcessor): DeliveryCheckoutContract.Presenter {

    /**
     * Stays 0 until the reward fetch in initialize succeeds; redeemReward sends whatever is
     * here, so calling it earlier sends 0.
     */
    var brandId: Long = 0

    override fun initialize() {
        // The fetched reward is not handed to the callback; success only means DataProcessor now
        // holds it, so getReward reads it back.
        mDataProcessor.fetchReward(false, rewardId, object : DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {

                val reward: Reward? = mDataProcessor.getReward(rewardId)
                // A successful fetch can still yield no reward. The chain then stops here with an
                // error, and brandId stays 0.
                if (reward == null) {
                    mView.displayError(R.string.reward_loading_error)
                    return
                }

                // Stored before fetchBrand because redeemReward reads it later.
                brandId = reward.brandId
                mDataProcessor.fetchBrand(false, brandId, object: DataProcessor.LoadingCompleteCallback {
                    override fun onSuccess() {
                        val brand: Brand = mDataProcessor.getBrand(brandId)
                        // The reward captured from the outer callback is shown together with the
                        // brand in one view call.
                        mView.showRewardBrand(reward, brand)

                        // Delivery info loads only after showRewardBrand, so its view update
                        // always follows the reward and brand display.
                        loadDeliveryInfo()
                    }
                    override fun onError(message: String) {
                        // The error text from DataProcessor is ignored; brand and reward failures
                        // show the same string.
                        mView.displayError(R.string.reward_loading_error)
                    }

                })
            }
            override fun onError(message: String) {
                mView.displayError(R.string.reward_loading_error)
            }
        })
    }

    override fun redeemReward(giftcode: String?) {

        // Both ids are narrowed to Int here, so a value above Int.MAX_VALUE wraps; for example,
        // 2147483648 becomes -2147483648. giftcode may be null and is passed on unchanged.
        mDataProcessor.redeemReward(giftcode, rewardId.toInt(), brandId.toInt(),
                object: DataProcessor.LoadingCompleteCallback{
            override fun onSuccess() {
                Log.i("APP_LOG","Successfully redeemed reward")
                mView.showMessage(R.string.single_reward_redeemed_success)
                // The countdown starts only after a confirmed redemption.
                mView.showRedeemedCountdown()
            }

            override fun onError(message: String) {
                Log.e("ERROR_LOG", "Error redeeming reward: $message")
                // Every failure, whatever its message, is shown to the user as an invalid code.
                mView.displayError(R.string.single_reward_code_invalid)
            }

        })
    }

    override fun checkEmail(email: String) {
        mDataProcessor.checkEmail(email, object : DataProcessor.FetchingCompleteCallback<Boolean?> {
            override fun onSuccess(data: Boolean?) {
                // The cast needs a non-null result; a null value throws here instead of reaching
                // the view.
                showEmailStatus(data as Boolean)
            }

            fun showEmailStatus(emailExist: Boolean) {
                // true means the address is available (green checkmark); false means it is taken.
                if (emailExist) {
                    mView.showEmailAvailable()
                } else {
                    mView.showEmailTaken()
                }
            }

            override fun onError(message: String) {
                // Only the exact message "Bad Request" gets its own error text. Either way the
                // e-mail field shows the check-failed state afterwards.
                if (message == "Bad Request") {
                    mView.displayError(R.string.brand_welcome_email_error)
                } else {
                    mView.displayError(R.string.brand_welcome_email_check_failed)
                }
                // Runs after either error string, so the field state is set on every failure path.
                mView.showEmailCheckFailed()
            }
        })

    }

    /**
     * Not part of the contract. initialize calls it once reward and brand are shown.
     */
    fun loadDeliveryInfo() {
        mDataProcessor.fetchDeliveryInfo(userId, object: DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                try {
                    // The value may be null and is passed to the view as is. Anything thrown by
                    // the read or the view call is caught and logged.
                    val deliveryInfo: DeliveryInfo? = mDataProcessor.getDeliveryInfoByUserId(userId)
                    mView.showDeliveryInfo(deliveryInfo)
                } catch (ex: Throwable) {
                    Log.e("ERROR_LOG", ex.toString())
                }
            }

            override fun onError(errorMessage: String?) {
                // Unlike the other callbacks, this message is nullable; nothing reaches the view
                // on failure.
                Log.e("ERROR_LOG", errorMessage)
            }
        })
    }

    override fun saveDeliveryInfo(deliveryInfo: DeliveryInfoRequestModel) {
        // The request model is sent along with both ids held by the presenter.
        mDataProcessor.confirmDeliveryInfo(userId, rewardId, deliveryInfo,
                object: DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                Log.i("APP_LOG", "Successfully updated delivery info")
                mView.displayError(R.string.delivery_info_confirm_success)
                // The button locks only on success, so the user can try again after an error.
                mView.lockConfirmButton()
            }

            override fun onError(message: String) {
                Log.e("ERROR_LOG", "Error updating delivery info: $message")
                mView.displayError(R.string.error_updating_deliveryinfo)
            }

        })
    }
}
