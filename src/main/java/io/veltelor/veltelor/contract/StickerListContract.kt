package io.veltelor.veltelor.contract

import io.veltelor.veltelor.poko.Sticker

interface StickerListContract {

    interface View {
        fun showStickers(stickers: List<Sticker>)
        fun displayError(messageId: Int)
    }

    interface Presenter {
        /**
         * Selection is by list position, so the position must index the list last passed to
         * showStickers.
         */
        fun selectSticker(position: Int)
    }
}
