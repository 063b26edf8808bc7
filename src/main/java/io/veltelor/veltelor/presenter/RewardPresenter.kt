/*
 * Drives the reward claim screen by loading a reward with its brand and then claiming a voucher
 * code. initialize chains two fetches: the reward first, then the brand named by the reward's
 * brandId. Each item is read back from the data processor only after its own fetch reports
 * success. Any failure along that chain shows the same reward-loading error. claimReward requests
 * a voucher code and sends the view either a plain success or the claimed reward.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.RewardClaimContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.data.DataProcessor.FetchingCompleteCallback
import io.veltelor.veltelor.data.DataProcessor.LoadingCompleteCallback

class RewardPresenter internal constructor(private var view: RewardClaimContract.View, internal val rewardId: Long,
                                           private var dataProcessor: DataProcessor) : RewardClaimContract.Presenter {

    override fun initialize() {
        dataProcessor.fetchReward(false, rewardId, object : LoadingCompleteCallback {
            override fun onSuccess() {
                val reward = dataProcessor.getReward(rewardId)
                // A fetch can report success while the reward is still absent from the processor.
                // That case is shown as a load error, and the brand fetch is skipped.
                if (reward == null) {
                    view.displayError(R.string.reward_loading_error)
                    return
                }
                val brandId = reward.brandId

                // The reward is captured by this inner callback, so showReward gets both the
                // reward and the brand once the second fetch finishes.
                dataProcessor.fetchBrand(false, brandId, object : LoadingCompleteCallback {
                    override fun onSuccess() {
                        val brand = dataProcessor.getBrand(brandId)
                        view.showReward(reward, brand)
                    }

                    override fun onError(message: String) {
                        view.displayError(R.string.reward_loading_error)
                    }
                })
            }

            override fun onError(message: String) {
                view.displayError(R.string.reward_loading_error)
            }
        })
    }

    override fun claimReward() {
        dataProcessor.fetchVoucherCode(rewardId, object : FetchingCompleteCallback<String> {

            override fun onSuccess(s: String?) {
                // A null voucher code still counts as a successful claim, but openClaimedReward is
                // not called.
                if (s == null) {
                    Log.i("VELTELOR_LOG", "Voucher code null")
                    view.showClaimSuccess()
                } else {
                    Log.i("VELTELOR_LOG", "Successfully fetched voucher code")
                    // The reward is read again here so that its isPublic flag can go to the view
                    // with the id.
                    val reward = dataProcessor.getReward(rewardId)
                    view.openClaimedReward(rewardId, reward.isPublic)
                }
            }

            override fun onError(s: String?) {
                Log.e("ERROR_LOG", "Error fetching voucher code: " + s)
                view.displayError(R.string.reward_voucher_error)
            }
        })
    }
}
