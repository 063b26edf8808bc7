/*
 * Serializable pair of before and after cursor strings, neither of which may be null.
 */
package io.veltelor.veltelor.dataclasses

import java.io.Serializable

data class InstagramMediaCursor (val before:String, val after:String) : Serializable
