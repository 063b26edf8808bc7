package io.veltelor.veltelor

/**
 * The Facebook read permissions every Facebook login asks for, and the id passed on when an id is
 * not loaded yet.
 */
object Permissions {
    /**
     * public_profile for the user's name and picture, user_photos for the photos that
     * RecentPostsFetcher reads from /me/photos/uploaded.
     */
    @JvmField
    val readPermissions: List<String> = listOf("public_profile", "user_photos")

    /**
     * -1, the value the app uses for an id that is not set.
     */
    const val defaultLong: Long = -1L
}
