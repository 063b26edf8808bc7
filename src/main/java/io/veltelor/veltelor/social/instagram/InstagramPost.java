package io.veltelor.veltelor.social.instagram;

import java.io.Serializable;

/**
 * One media item of the user's Instagram feed, as graph.instagram.com/me/media returns it.
 * Serializable because InstagramMediaList holds it.
 */
public class InstagramPost implements Serializable {

    private String media_url;

    public String getLowResolutionURL() {
        return media_url;
    }
}
