/*
 * Delivery details for a request; only first and last name are non-null.
 */
package io.veltelor.veltelor.api.poko.req

data class DeliveryInfoRequestModel(
    val firstName: String,
    val lastName: String,
    val birthday: String?,
    val email: String?,
    val address: String?,
    val city: String?,
    val postalNumber: String?,
    val phoneNumber: String?
)
