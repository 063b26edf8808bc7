/*
 * Holds a username with its follower and following counts.
 */
package io.veltelor.veltelor.api.poko.req

data class TwitterInfo(
    val followers: Int,
    val following: Int,
    val username: String
)
