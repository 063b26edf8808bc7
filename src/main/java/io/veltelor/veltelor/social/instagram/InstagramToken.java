/*
 * Wraps a single Instagram access token string.
 */
package io.veltelor.veltelor.social.instagram;

public class InstagramToken {

    private String token;

    public InstagramToken(String token) {
        this.token = token;
    }

    public String getInstagramToken() {
        return this.token;
    }

}
