/*
 * Pairs a product id with the delivery details for a checkout.
 */
package io.veltelor.veltelor.api.poko.req

import io.veltelor.veltelor.pojo.DeliveryInfo

data class CheckoutRequestModel(
    val productId: Long,
    val deliveryInfo: DeliveryInfo
)
