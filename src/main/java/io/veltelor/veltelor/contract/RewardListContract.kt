package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Reward

interface RewardListContract {

    interface View {
        fun showRewards(rewards: List<Reward>)
        fun reloadRewards()
        fun setLoading(loading: Boolean)
        fun setEmptyVisible(loading: Boolean)
        fun displayError(messageId: Int)
        fun setRefreshing(refreshing: Boolean)
    }

    interface Presenter {
        fun initialize()
        fun registerRewardClick(rewardId: Long)
        fun loadRewards(autoRefresh: Boolean)
        /**
         * Both ids here are nullable, while registerRewardClick takes a non-null Long, so
         * implementations must handle a null id.
         */
        fun unpostPhoto(identifier: Long?)
        fun updateSharedTo(rewardId: Long?, sharedTo: String?)
    }
}
