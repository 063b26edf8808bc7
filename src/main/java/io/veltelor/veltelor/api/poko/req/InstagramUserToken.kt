/*
 * Groups client credentials, grant type, code and redirect URI for a token exchange.
 */
package io.veltelor.veltelor.api.poko.req

data class InstagramUserToken(
    val client_id: String,
    val client_secret: String,
    val grant_type: String,
    val code: String,
    val redirect_uri: String
)
