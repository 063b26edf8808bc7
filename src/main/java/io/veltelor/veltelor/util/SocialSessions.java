/*
 * Static holders for the TwitterManager and PinterestBoards sessions, shared across the process;
 * clearSessions nulls both, after which both getters return null.
 */
package io.veltelor.veltelor.util;

import io.veltelor.veltelor.social.pinterest.PinterestBoards;
import io.veltelor.veltelor.social.twitter.TwitterManager;

public class SocialSessions {
    private static TwitterManager socialMedia;
    private static PinterestBoards pinterest;

    public static void setSocialMedia(TwitterManager socialMedia) {
        SocialSessions.socialMedia = socialMedia;
    }

    public static TwitterManager getSocialMedia() {
        return socialMedia;
    }

    public static PinterestBoards getPinterest() {
        return pinterest;
    }

    public static void clearSessions() {
        socialMedia = null;
        pinterest = null;
    }

}
