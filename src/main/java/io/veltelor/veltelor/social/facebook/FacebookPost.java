package io.veltelor.veltelor.social.facebook;

import java.util.ArrayList;

public class FacebookPost {

	private String picture;
	private ArrayList<ImageSource>images;
	private String name;

	private class ImageSource {

		private String source;
	}

	public String getLowResolutionURL() {
		return picture;
	}

    /**
     * Expects a non-empty images list; a null or empty list throws here.
     */
    public String getFirstImageSource() {
		return images.get(0).source;
    }

	public String getCaption() {
		return name;
	}
}
