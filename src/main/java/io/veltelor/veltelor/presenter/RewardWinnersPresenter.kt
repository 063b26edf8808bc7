/*
 * Loads a reward, then its brand, for a winners screen, and pages through the reward's winners.
 * Unlike the detail presenter, the brand id comes from the loaded reward and replaces the one
 * given at construction. Any load failure or missing reward or brand shows reward_loading_error.
 * Winner results are shown only when non-null, and winner errors are only logged.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.RewardWinnersContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.Reward
import io.veltelor.veltelor.pojo.User

class RewardWinnersPresenter(
    private val mView: RewardWinnersContract.View, private val userId: Long?,
    private val rewardId: Long,
    private var brandId: Long,
    private val mDataProcessor: DataProcessor
) : RewardWinnersContract.Presenter {

  override fun initialize() {
    mDataProcessor.fetchReward(false, rewardId, object: DataProcessor.LoadingCompleteCallback{

      override fun onSuccess() {

        val reward = mDataProcessor.getReward(rewardId)
        if (reward == null) {
          mView.displayError(R.string.reward_loading_error)
          return
        }

        // From here on, fetchBrand, getBrandId and getBrand use the reward's brand. For example,
        // if it was constructed with 3 and reward.brandId is 7, the brand fetch uses 7 and
        // getBrandId returns 7. Until this line runs, they return the constructor value.
        brandId = reward.brandId;

        mDataProcessor.fetchBrand(false, brandId, object: DataProcessor.LoadingCompleteCallback {
          override fun onSuccess() {
            val brand = mDataProcessor.getBrand(brandId)
            if (brand == null) {
              mView.displayError(R.string.reward_loading_error)
              return
            }

            mView.showReward(reward, brand)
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

  override fun loadWinners(offset: Int, replace: Boolean) {

    // offset is passed through unchanged. replace is used only when showing the result.
    mDataProcessor.fetchRewardWinners(rewardId, offset, object: DataProcessor.FetchingCompleteCallback<Reward.Winners?>{
      override fun onSuccess(winners: Reward.Winners?) {
        handleWinners(winners)
      }

      override fun onError(error: String?) {
        // The view is not told, so the list stays as it was.
        Log.e("ERROR_LOG", "Unable to fetch winners for reward: $error")
      }

      private fun handleWinners(winners: Reward.Winners?) {
        // A null result changes nothing on screen. replace is passed on to the view to decide
        // whether to add to the list or replace it.
        if (winners != null) {
          mView.showWinners(winners, replace)
        }
      }
    })

  }

  override fun getBrandId() : Long {
      return brandId
  }

  override fun getBrand(): Brand {
      // The brand is read using the current brandId, which may already be the reward's brand id.
      val brand: Brand = mDataProcessor.getBrand(brandId)
      return brand
  }


  override fun getRewardId() : Long {
      return rewardId
  }

  override fun getUser(): User? = mDataProcessor.getUser(userId)

  /**
   * userId may be null and is passed through unchanged.
   */
  override fun getDeliveryInfo(): DeliveryInfo? = mDataProcessor.getDeliveryInfoByUserId(userId)

  override fun getReward(): Reward {
      // The reward is read from the processor on each call and not kept by the presenter.
      val reward: Reward = mDataProcessor.getReward(rewardId)
      return reward
  }
}
