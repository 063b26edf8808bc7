package io.veltelor.veltelor.session;

/**
 * Interface for saving/receiving an auth token
 */
public interface TokenReceiver {
    /**
     * Save the given token
     * @param token the token to save
     */
    void saveToken(String token);
}
