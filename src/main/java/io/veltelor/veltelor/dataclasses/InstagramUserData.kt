/*
 * Serializable summary of a username with its follower and following counts.
 */
package io.veltelor.veltelor.dataclasses

import java.io.Serializable

data class InstagramUserData (val username:String, val followers:Int, val following:Int) : Serializable
