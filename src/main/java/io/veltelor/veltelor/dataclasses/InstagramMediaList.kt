/*
 * Serializable page of Instagram posts with its paging cursors; the posts are held in a mutable
 * ArrayList.
 */
package io.veltelor.veltelor.dataclasses

import io.veltelor.veltelor.social.instagram.InstagramPost
import java.io.Serializable
import java.util.ArrayList

data class InstagramMediaList (val data: ArrayList<InstagramPost>, val paging:InstagramMediaCursorList) : Serializable
