/*
 * Pairs a checkout presenter with its view. The presenter loads delivery info, exposes the user
 * and checks out an item. The view shows the checkout, shows delivery info, opens a receipt by
 * order id or shows an error dialog built from title and body resource ids.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.StoreItem
import io.veltelor.veltelor.pojo.User

interface CheckoutContract {

    interface Presenter {
        fun checkoutItem(deliveryInfo: DeliveryInfo)
        fun loadDeliveryInfo()
        fun getUser(): User
        fun initialize()
    }

    interface View {
        /**
         * storeItem is nullable while user and brand are not, so the view must handle a checkout
         * with no item.
         */
        fun showCheckout(user: User, brand: Brand, storeItem: StoreItem?)
        fun close()
        /**
         * The order id is a Long here, while showErrorDialog takes Int resource ids.
         */
        fun openReceipt(orderId: Long)
        fun showDeliveryInfo(deliveryInfo: DeliveryInfo?)
        fun showErrorDialog(titleResource: Int, bodyResource: Int)
    }
}
