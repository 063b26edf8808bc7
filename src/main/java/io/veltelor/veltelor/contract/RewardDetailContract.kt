/*
 * Pairs a reward detail presenter with a view that shows a reward alongside its brand or reports
 * an error by message id.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.Reward
import io.veltelor.veltelor.pojo.User

interface RewardDetailContract {

    interface View {
        fun showReward(reward: Reward, brand: Brand)
        fun displayError(messageId: Int)
    }

    interface Presenter {
        /**
         * The user, delivery info and brand getters may return null, while the reward and brand id
         * getters return non-null Longs.
         */
        fun getUser(): User?
        fun getRewardId(): Long
        fun getDeliveryInfo(): DeliveryInfo?
        fun getBrand(): Brand?
        fun getBrandId(): Long
        fun initialize()
    }
}
