/*
 * Pairs a brand detail presenter, started through initialize, with a view that shows a Brand or an
 * error message id.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Brand

interface BrandDetailContract {

    interface Presenter {
        fun initialize()
    }

    interface View {
        fun showBrand(brand: Brand)
        fun displayError(messageId: Int)
    }
}
