/*
 * Holds a single token string, set once in the constructor and never changed.
 */
package io.veltelor.veltelor.api.poko.req;

public class FirebaseToken {

    private final String token;

    public FirebaseToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
