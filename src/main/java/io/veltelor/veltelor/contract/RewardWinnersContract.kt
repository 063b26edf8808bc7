package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.Reward
import io.veltelor.veltelor.pojo.User

interface RewardWinnersContract {

    interface View {
        fun showWinners(winners: Reward.Winners, replace: Boolean)
        fun showReward(reward: Reward, brand: Brand)
        fun displayError(messageId: Int)
    }

    interface Presenter {
        /**
         * Loads the winners starting at the given offset; the flag is passed on to showWinners as
         * its replace argument.
         */
        fun loadWinners(offset: Int, replace: Boolean)
        fun getUser(): User?
        fun getRewardId(): Long
        fun getDeliveryInfo(): DeliveryInfo?
        fun getBrand(): Brand?
        fun getBrandId(): Long
        fun initialize()
        fun getReward(): Reward
    }
}
