/*
 * Holds one uploaded photo's data: a small picture URL, a list of image sources and a name, each
 * read back through a getter.
 */
package io.veltelor.veltelor.social.facebook;

import java.io.Serializable;
import java.util.ArrayList;

public class FacebookPost implements Serializable {

	private String picture;
	private ArrayList<ImageSource>images;
	private String name;

	private class ImageSource implements Serializable {

		private String source;
	}

	public String getLowResolutionURL() {
		return picture;
	}

    /**
     * Reads only the first image source, so an empty images list throws here.
     */
    public String getFirstImageSource() {
		return images.get(0).source;
    }

	public String getCaption() {
		return name;
	}
}
