/*
 * Serializable account record holding the account type, numeric id, media count and username.
 */
package io.veltelor.veltelor.dataclasses

import java.io.Serializable

data class InstagramUserInfo (val account_type:String, val id:Long, val media_count:Int, val username:String) : Serializable
