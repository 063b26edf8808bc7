/*
 * Carries two account flags, privateAccount and allowSpotlight, set in the constructor; their
 * getters use the get prefix rather than is.
 */
package io.veltelor.veltelor.api.poko.req;

public class UserSettings {

    private boolean privateAccount;
    private boolean allowSpotlight;

    public UserSettings(boolean privateAccount, boolean allowSpotlight) {
        this.privateAccount = privateAccount;
        this.allowSpotlight = allowSpotlight;
    }

    public boolean getPrivateAccount() {
        return privateAccount;
    }

    public boolean getAllowSpotlight() {
        return allowSpotlight;
    }
}
