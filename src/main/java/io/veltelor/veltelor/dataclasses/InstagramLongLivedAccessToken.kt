/*
 * Serializable token record holding the access token, its type and an integer expiry value.
 */
package io.veltelor.veltelor.dataclasses

import java.io.Serializable

data class InstagramLongLivedAccessToken (val access_token:String, val token_type:String, val expires_in:Int): Serializable
