package io.veltelor.veltelor.url

import android.content.Context

/**
 * Turns the image paths the backend sends (logos, covers, photos, stickers) into URLs Picasso can
 * load. A path is relative to the backend's base URL, the selected region stored under
 * "SELECTED_REGION" in "VeltelorKeyValStore", which is read on every call because the region can
 * be chosen after the app has started. A value that already starts with "http" is returned as it
 * is, and null stays null, so Picasso makes no request for it.
 */
object ImageUrls {
    private var context: Context? = null

    /**
     * Called once at the app's start (MainActivity.onCreate); keeps the application context only.
     */
    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun resolve(path: String?): String? {
        if (path == null || path.startsWith("http")) return path
        val base = context?.getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE)
            ?.getString("SELECTED_REGION", "") ?: ""
        return base.trimEnd('/') + "/" + path.trimStart('/')
    }
}
