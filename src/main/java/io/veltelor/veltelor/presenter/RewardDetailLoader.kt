/*
 * Looks up a reward and a brand synchronously by the ids given at construction. No fetch or
 * callback is started here; each call goes straight to the matching DataProcessor getter.
 */
package io.veltelor.veltelor.presenter

import io.veltelor.veltelor.contract.PlaceholderContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.Reward

internal class RewardDetailLoader(private val mView: PlaceholderContract.Callbacks, private val mDataProcessor: DataProcessor,
    private val rewardId: Long?, private var brandId: Long)
{
    fun getReward(): Reward? {
        return mDataProcessor.getReward(rewardId)
    }

    fun getBrand(): Brand? {
        return mDataProcessor.getBrand(brandId)
    }
}
