/*
 * Serializable cursor pair plus a non-null next string for paging.
 */
package io.veltelor.veltelor.dataclasses

import java.io.Serializable

data class Paging(val cursors: InstagramMediaCursor, val next: String) : Serializable
