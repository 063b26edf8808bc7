/*
 * Wraps a single media cursor in one serializable paging holder.
 */
package io.veltelor.veltelor.dataclasses

import java.io.Serializable

data class InstagramMediaCursorList (val cursor: InstagramMediaCursor) : Serializable
