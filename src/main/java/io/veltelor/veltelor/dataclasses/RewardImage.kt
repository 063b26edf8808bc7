/*
 * Reward image record in which every field, including the nested image's original and thumbnail
 * strings, may be null.
 */
package io.veltelor.veltelor.dataclasses

data class RewardImage(
        val description: String?,
        val imageId: Int?,
        val image: Image?
) {
    data class Image (
            val original: String?,
            val thumbnail: String?
    )
}
