/*
 * Pairs a reward claim presenter, started through initialize, with a view that shows the reward
 * and brand, confirms a claim, opens the claimed reward by id, or reports an error.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.Reward

interface RewardClaimContract {

    interface View {
        fun showReward(reward: Reward, brand: Brand)
        fun showClaimSuccess()
        /**
         * The isPublic flag travels with the reward id, so the opened screen learns the claim's
         * visibility from the caller.
         */
        fun openClaimedReward(rewardId: Long, isPublic: Boolean)
        fun displayError(messageId: Int)
    }

    interface Presenter {
        fun claimReward()
        fun initialize()
    }
}
