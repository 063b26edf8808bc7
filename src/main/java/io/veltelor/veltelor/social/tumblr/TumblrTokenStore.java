package io.veltelor.veltelor.social.tumblr;

import io.veltelor.veltelor.data.AppSharedPreferences;

/**
 * Reads the stored Tumblr tokens and clears the cached request token.
 */
public class TumblrTokenStore {

    /**
     * Clear request token cache
     */
    public static void clearRequestTokenCache() {
        // Both request token entries are removed together. They are only needed between leaving
        // for the browser and coming back.
        AppSharedPreferences pref = AppSharedPreferences.getInstance();
        pref.remove("TUMBLR_REQUEST_TOKEN_SECRET", "TUMBLR_REQUEST_TOKEN_RAW_RESPONSE");
    }

    /**
     * @return the Oauth token that user got from granting Veltelor access
     */
    public static String getOauthToken() {
        // The value is written by AccessTokenTask after a successful token exchange.
        return AppSharedPreferences.getInstance().getString("tumblrOauthToken");
    }

    /**
     * @return the Oauth token secret
     */
    public static String getOauthTokenSecret() {
        return AppSharedPreferences.getInstance().getString("tumblrOauthTokenSecret");
    }

    /**
     * @return the request token secret (after request token call, before authentication approved)
     */
    public static String getRequestTokenSecret() {
        // The value is written before the browser opens and cleared on return, so it is only
        // present in between.
        return AppSharedPreferences.getInstance().getString("TUMBLR_REQUEST_TOKEN_SECRET");
    }

    /**
     * @return the raw response from request token call
     */
    public static String getRawRequestTokenResponse() {
        return AppSharedPreferences.getInstance().getString("TUMBLR_REQUEST_TOKEN_RAW_RESPONSE");
    }
}
