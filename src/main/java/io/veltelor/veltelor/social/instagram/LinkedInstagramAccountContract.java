/*
 * MVP contract for the linked Instagram account screen: the presenter starts highlight selection,
 * and the view shows the picker, receives the chosen URLs, or shows errors.
 */
package io.veltelor.veltelor.social.instagram;

import java.util.ArrayList;

public interface LinkedInstagramAccountContract {

    interface View {

        void showInstagramHighlightDialog(ArrayList<InstagramPost> mRecentInstagramPosts);

        void onInstagramPhotosHighlighted(ArrayList<String> instagramPhotosURL);

        void signInToInstagram();

        void displayError(int messageId);


    }

    public interface Presenter {

        void startHighlightSelection();

    }

}
