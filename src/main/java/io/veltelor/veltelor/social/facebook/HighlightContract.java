/*
 * Declares the callbacks that report loaded posts, a confirmed selection, errors as string
 * resource ids and a missing authorization to the screen that starts a highlight.
 */
package io.veltelor.veltelor.social.facebook;

import java.util.ArrayList;

public interface HighlightContract {

	 interface HighlightListener {
		 void onPostsLoaded(ArrayList<FacebookPost> listOfPosts);
		 void onSelectionConfirmed(ArrayList<FacebookPost> listOfSelectedPosts);
		 void displayError(int messageResId);
		 void onNotAuthorized();
	 }
}
