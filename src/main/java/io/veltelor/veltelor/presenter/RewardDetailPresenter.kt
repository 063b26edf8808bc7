/*
 * Loads one reward and its brand for a detail screen with two chained fetches. The reward is
 * fetched and read first, and only then is the brand fetched and read. showReward runs only when
 * both are present, while any failure or missing value shows the same reward_loading_error. The
 * getters return the constructor ids or read the user, brand and delivery info from the processor
 * on each call.
 */
package io.veltelor.veltelor.presenter

import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.RewardDetailContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.User

class RewardDetailPresenter(
    private val mView: RewardDetailContract.View, private val userId: Long,
    private val rewardId: Long,
    private val brandId: Long,
    private val dataProcessor: DataProcessor
) : RewardDetailContract.Presenter {

    override fun initialize() {
        dataProcessor.fetchReward(false, rewardId, object: DataProcessor.LoadingCompleteCallback{

            override fun onSuccess() {

                val reward = dataProcessor.getReward(rewardId)
                // A missing reward stops here, so the brand fetch is never started.
                if (reward == null) {
                    mView.displayError(R.string.reward_loading_error)
                    return
                }


                // The brand fetch is nested so that it starts only after the reward is known, and
                // the outer reward is captured for showReward.
                dataProcessor.fetchBrand(false, brandId, object: DataProcessor.LoadingCompleteCallback {
                    override fun onSuccess() {
                        val brand = dataProcessor.getBrand(brandId)
                        if (brand != null) {
                            mView.showReward(reward, brand)
                        } else {
                            mView.displayError(R.string.reward_loading_error)
                            return
                        }
                    }
                    override fun onError(message: String) {
                        mView.displayError(R.string.reward_loading_error)
                    }

                })

            }

            override fun onError(message: String) {
                mView.displayError(R.string.reward_loading_error)
            }

        })
    }


    override fun getBrandId() : Long {
        return brandId
    }

  override fun getBrand(): Brand {
      // The brand is read again on every call rather than stored by the presenter.
      val brand: Brand = dataProcessor.getBrand(getBrandId())
      return brand
  }


    override fun getRewardId() : Long {
        return rewardId
    }

  /**
   * The result is nullable, and a missing user reaches the caller as null.
   */
  override fun getUser(): User? = dataProcessor.getUser(userId)

  override fun getDeliveryInfo(): DeliveryInfo? = dataProcessor.getDeliveryInfoByUserId(userId.toLong())
}
