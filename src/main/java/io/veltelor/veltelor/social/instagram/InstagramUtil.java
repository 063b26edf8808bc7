/*
 * Checks whether the Instagram app is installed, and stores or reads the Instagram access token
 * under one shared-preferences key.
 */
package io.veltelor.veltelor.social.instagram;

import android.content.pm.PackageManager;

import io.veltelor.veltelor.data.AppSharedPreferences;

public class InstagramUtil {

    public static boolean isInstalled(PackageManager packageManager) {
        try {
            // `NameNotFoundException` is thrown when the package is absent, which is treated as
            // not installed.
            packageManager.getPackageInfo("com.instagram.android", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    public static void unAuthorize() {
        AppSharedPreferences.getInstance().remove("INSTAGRAM_ACCESS_TOKEN");
    }

    public static boolean isAuthorized() {
        AppSharedPreferences instance = AppSharedPreferences.getInstance();
        boolean accessTokenIsSet = instance.getString("INSTAGRAM_ACCESS_TOKEN") != null;
        // A stored token that is null or empty both count as not authorized.
        return accessTokenIsSet && !instance.getString("INSTAGRAM_ACCESS_TOKEN").isEmpty();
    }

    public static String getAccessToken() {
        // Falls back to "" when no token is stored.
        return AppSharedPreferences.getInstance().getString("INSTAGRAM_ACCESS_TOKEN", "");
    }

    public static void setAccessToken(String token) {
        AppSharedPreferences.getInstance().put("INSTAGRAM_ACCESS_TOKEN", token);
    }

}
