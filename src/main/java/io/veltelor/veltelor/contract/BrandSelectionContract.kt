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
         * The return type is a non-null Int, so there is no null case for "nothing selected".
         */
        fun getSelectedPosition() : Int
        fun initialize()
    }
}
