/*
 * Holds a message with an optional invite code and an optional list of image strings; the four
 * constructors cover each combination, and any field a constructor does not set stays null.
 */
package io.veltelor.veltelor.api.poko.req;

import java.util.ArrayList;

public class JoinRequest {

    private String message;
    private String inviteCode;
    private ArrayList<String> instagramImages;

    public JoinRequest(String message) {
        this.message = message;
    }

    /**
     * Both parameters are strings, so argument order matters: the invite code comes first, the
     * message second.
     */
    public JoinRequest(String inviteCode,
                       String message) {
        this.inviteCode = inviteCode;
        this.message = message;
    }

    public JoinRequest(String message, ArrayList<String> instagramImages) {
        this.message = message;
        this.instagramImages = instagramImages;
    }

    public JoinRequest(String inviteCode, String message, ArrayList<String> instagramImages) {
        this.inviteCode = inviteCode;
        this.message = message;
        this.instagramImages = instagramImages;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<String> getInstagramImages() {
        return instagramImages;
    }
}
