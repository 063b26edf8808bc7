package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.User

interface BrandSelectionContract {

    interface View {
        fun showUser(user: User)
        fun showBrand(brand: Brand)
    }

    interface Presenter {
        /**
         * The return type is a non-null Int: the percentage the screen was opened with.
         */
        fun getRankPercentage() : Int
        fun initialize()
    }
}
