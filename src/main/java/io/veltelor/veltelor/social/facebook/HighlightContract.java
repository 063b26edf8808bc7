package io.veltelor.veltelor.social.facebook;

import java.util.ArrayList;

public interface HighlightContract {

	 /**
	  * Callbacks from the starter and the dialog to the screen that hosts the highlight flow.
	  */
	 interface HighlightListener {
		 void onPostsLoaded(ArrayList<InstagramPost2> listOfPosts);
		 void onSelectionConfirmed(ArrayList<InstagramPost2> listOfSelectedPosts);
		 void displayError(int messageResId);
		 void onNotAuthorized();
	 }
}
