/*
 * Loads a reward list into the view. The isPublic flag, fixed at construction, chooses between the
 * public list and one brand's list. loadRewards turns on one progress indicator, starts the fetch,
 * and on success reads the list back from DataProcessor before showing it. Both indicators are
 * switched off on success and on error. A registered click triggers a view reload. Photo unposting
 * and sharedTo updates go to callback classes that only log.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.RewardListContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Reward

/**
 * When isPublic is true, brandId is never used.
 */
internal class RewardListPresenter(private val mView: RewardListContract.View,
                                   private val mDataProcessor: DataProcessor,
                                   private val brandId: Long,
                                   private val isPublic: Boolean): RewardListContract.Presenter {

    override fun initialize() {
        // The first load uses the loading indicator, not the refreshing one.
        loadRewards(false)
    }

    override fun loadRewards(isRefreshing: Boolean) {
        // Only one indicator is switched on, but both are cleared at the end, so the clearing code
        // does not need to know which one was set.
        if (isRefreshing) {
            mView.setRefreshing(true)
        } else {
            mView.setLoading(true)
        }

        if (isPublic) {
            mDataProcessor.fetchPublicRewards(isRefreshing, object : DataProcessor.LoadingCompleteCallback {
                override fun onSuccess() {
                    try {
                        val rewards: List<Reward> = mDataProcessor.getPublicRewards()
                        // An empty result passes true to setEmptyVisible.
                        mView.setEmptyVisible(rewards.isEmpty())
                        mView.showRewards(rewards)
                    } catch (ex: Throwable) {
                        Log.e("ERROR_LOG", ex.toString())
                    }
                    mView.setRefreshing(false)
                    mView.setLoading(false)
                }
                override fun onError(message: String) {
                    Log.e("ERROR_LOG", message)
                    // The server message is only logged; the user sees a fixed string.
                    mView.displayError(R.string.reward_loading_error)
                    mView.setRefreshing(false)
                    mView.setLoading(false)
                }
            })
        } else {
            // Same flow as the public branch, but the fetch and the read-back both use brandId.
            mDataProcessor.fetchRewards(brandId, isRefreshing, object : DataProcessor.LoadingCompleteCallback {
                override fun onSuccess() {
                    try {
                        val rewards: List<Reward> = mDataProcessor.getRewards(brandId)
                        mView.setEmptyVisible(rewards.isEmpty())
                        mView.showRewards(rewards)
                    } catch (ex: Throwable) {
                        Log.e("ERROR_LOG", ex.toString())
                    }
                    mView.setRefreshing(false)
                    mView.setLoading(false)
                }
                override fun onError(message: String) {
                    Log.e("ERROR_LOG", message)
                    mView.displayError(R.string.reward_loading_error)
                    mView.setRefreshing(false)
                    mView.setLoading(false)
                }
            })
        }
    }

    /**
     * The view's reloadRewards is called only after the click is registered; a failure is only
     * logged.
     */
    override fun registerRewardClick(i: Long) {
        mDataProcessor.registerRewardClick(i, object: DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                mView.reloadRewards()
                Log.i("APP_LOG", "Successfully registered the reward click")
            }

            override fun onError(message: String) {
                Log.e("ERROR_LOG", "Failed to register the reward click: $message")
            }

        })

    }

    override fun unpostPhoto(postId: Long?) {
        // Nothing reaches the view afterwards; the callback only logs errors.
        mDataProcessor.unpostPhoto(postId, UnpostPhotoCallback())
    }

    override fun updateSharedTo(postId: Long?, sharedTo: String?) {
        // postId and sharedTo are both nullable and passed on unchanged.
        mDataProcessor.updateSharedTo(postId, sharedTo, SharedToCallback())
    }



}
