/*
 * Serializable pairing of a user access token with its numeric user id.
 */
package io.veltelor.veltelor.dataclasses

import java.io.Serializable

data class InstagramUserAccessToken (val access_token:String, val user_id:Long) : Serializable
