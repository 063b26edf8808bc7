/*
 * Pairs an email with a login code; device defaults to 0 when omitted.
 */
package io.veltelor.veltelor.api.poko.req

data class OTPLoginCredentials(
    val email: String,
    val code: String,
    val device: Int = 0
)
