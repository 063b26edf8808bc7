/*
 * Immutable, Java-serializable sticker record pairing an image URL with a numeric id.
 */
package io.veltelor.veltelor.poko

import java.io.Serializable

data class Sticker(val url: String, val id: Long) : Serializable
