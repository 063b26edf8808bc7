package io.veltelor.veltelor.util;

public class UrlHelper {
    public static String ensureHttpPrefix(String websiteUrl) {
        // The check is case-sensitive, and a null websiteUrl throws NullPointerException.
        if (!websiteUrl.startsWith("http://") && !websiteUrl.startsWith("https://")) {
            websiteUrl = "http://" + websiteUrl;
        }
        return websiteUrl;
    }
}
