package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.StickerListContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Reward
import io.veltelor.veltelor.poko.Sticker
import java.sql.SQLException

/**
 * Loads brand stickers and displays them
 */
class StickerPresenter(private val mView: StickerListContract.View, private var mDataProcessor: DataProcessor,
                       private val brandId: Long?, private val rewardId: Long?): StickerListContract.Presenter {

    /**
     * Builds the list with the reward's watermark first, if any, then the brand stickers;
     * offset is passed to getBrandStickers.
     */
    override fun loadStickers(offset: Int) {

        val stickers: ArrayList<Sticker> = ArrayList()
        // If there is a watermark available, put it in the beginning of the list
        if (rewardId == null || rewardId != 0L) {
            val reward: Reward = mDataProcessor.getReward(rewardId)
            // A reward without watermark data adds nothing and goes on to the brand stickers.
            if (reward.additionalData.watermarkData != null) {
                val watermarkUrl = reward.additionalData.watermarkData.url
                val watermarkId = reward.additionalData.watermarkData.id
                stickers.add(Sticker(watermarkUrl, watermarkId))
                if (brandId == 0L) {
                    // Without a brand, show only the watermark
                    mView.showStickers(stickers)
                    return
                }
            }
        }
        // The callback appends to the same list, so a watermark added above stays first.
        mDataProcessor.getBrandStickers(brandId, offset, object: DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                try {
                    val brand = mDataProcessor.getBrand(brandId)
                    stickers.addAll(brand.stickers)
                    mView.showStickers(stickers)
                } catch (ex: SQLException) {
                    Log.e("ERROR_LOG", ex.toString())
                }
            }
            override fun onError(message: String) {
                mView.displayError(R.string.error_message_content)
                Log.e("ERROR_LOG", "Error loading stickers: $message")
            }
        })
    }
}
