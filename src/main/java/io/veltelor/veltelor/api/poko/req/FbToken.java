/*
 * Wraps one token string; device is always set to 0 by the only constructor and has no getter.
 */
package io.veltelor.veltelor.api.poko.req;

public class FbToken {

    private final String fb_token;
    private final Integer device;

    public FbToken(String fb_token) {
        this.fb_token = fb_token;
        this.device = 0;
    }

    public String getToken() {
        return fb_token;
    }
}
