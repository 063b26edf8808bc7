package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.StoreItem

interface StoreItemDetailContract {

    interface View {

    }

    interface Presenter {
        /**
         * The return type is a non-null Brand even when brandId is null, so implementations must
         * return a Brand or throw.
         */
        fun getBrand(brandId: Long?): Brand
        fun getStoreItem(): StoreItem
        fun purchaseItem()
    }
}
