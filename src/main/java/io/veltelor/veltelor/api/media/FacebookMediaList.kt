/*
 * Holds one page of Facebook posts with its paging data; either may be null.
 */
package io.veltelor.veltelor.api.media

import io.veltelor.veltelor.dataclasses.Paging
import io.veltelor.veltelor.social.facebook.FacebookPost
import java.io.Serializable

data class FacebookMediaList(
    val data: ArrayList<FacebookPost>?,
    val paging: Paging?
) : Serializable {
    /**
     * Labels the paging field as Paging, not the default paging.
     */
    override fun toString(): String {
        return "FacebookMediaList(data=$data, Paging=$paging)"
    }
}
