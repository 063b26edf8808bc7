/*
 * Declares an empty view and a presenter that returns a brand, returns the store item, and
 * registers a store click.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.StoreItem

interface StoreItemDetailContract {

    interface View {

    }

    interface Presenter {
        /**
         * The brand id is nullable, and the Brand returned may be null.
         */
        fun getBrand(brandId: Long?): Brand?
        fun getStoreItem(): StoreItem?
        fun registerStoreClick()
    }
}
