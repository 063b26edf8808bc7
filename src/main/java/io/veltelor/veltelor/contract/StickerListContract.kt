package io.veltelor.veltelor.contract

import io.veltelor.veltelor.poko.Sticker

interface StickerListContract {

    interface View {
        fun showStickers(stickers: List<Sticker>)
        fun displayError(messageId: Int)
    }

    interface Presenter {
        /**
         * The offset is the number of stickers already shown; showStickers then receives the whole
         * list loaded so far.
         */
        fun loadStickers(offset: Int)
    }
}
