/*
 * Pairs an ig_token string with a device number that defaults to 0.
 */
package io.veltelor.veltelor.api.poko.req

data class IgToken(
    val ig_token: String,
    val device: Int = 0
)
