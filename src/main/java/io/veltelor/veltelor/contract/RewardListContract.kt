package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Reward

interface RewardListContract {

    interface View {
        fun showRewards(rewards: List<Reward>)
        fun reloadRewards()
        fun setLoading(loading: Boolean)
        fun setEmptyVisible(visible: Boolean)
        fun displayError(messageId: Int)
        fun setRefreshing(refreshing: Boolean)
    }

    interface Presenter {
        fun initialize()
        fun registerRewardClick(rewardId: Long)
        fun loadRewards(isRefreshing: Boolean)
        /**
         * Both ids here are nullable, while registerRewardClick takes a non-null Long, so
         * implementations must handle a null id.
         */
        fun unpostPhoto(postId: Long?)
        fun updateSharedTo(postId: Long?, sharedTo: String?)
    }
}
