/*
 * Wraps a single email address for a request.
 */
package io.veltelor.veltelor.api.poko.req

data class Email(
    val email: String
)
