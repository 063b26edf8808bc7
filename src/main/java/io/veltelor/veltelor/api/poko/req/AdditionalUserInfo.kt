package io.veltelor.veltelor.api.poko.req

import io.veltelor.veltelor.dataclasses.City

/**
 * Personal details sent to updateUser. Empty texts, a gender of -1 and a null city leave the
 * stored values as they are (DataProcessor.updateLocalUserInfo).
 */
data class AdditionalUserInfo(
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val dob: String?,
    val gender: Int?,
    val city: City?
)
