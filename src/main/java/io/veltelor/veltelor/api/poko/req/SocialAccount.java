/*
 * Records one social account value in the field picked by an indicator string; the class has no
 * getters.
 */
package io.veltelor.veltelor.api.poko.req;

public class SocialAccount {

    private String tumblr;
    private String facebook;
    private String instagram;
    private String pinterest;
    private String twitter;

    public SocialAccount(String indicator, String value) {
        // Only the matching field is set; an unknown indicator leaves all five null, and a null
        // indicator throws NullPointerException from the string switch.
        switch (indicator) {
            case "INDICATOR_TUMBLR":
                tumblr = value;
                break;

            case "INDICATOR_FACEBOOK":
                facebook = value;
                break;

            case "INDICATOR_INSTAGRAM":
                instagram = value;
                break;

            case "INDICATOR_PINTEREST":
                pinterest = value;
                break;

            case "INDICATOR_TWITTER":
                twitter = value;
                break;
        }
    }
}
