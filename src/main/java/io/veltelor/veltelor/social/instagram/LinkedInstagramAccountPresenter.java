/*
 * Fetches the user's recent Instagram posts with the stored access token and hands them to the
 * view to open the highlight dialog. When the fetch fails, it shows an error instead.
 */
package io.veltelor.veltelor.social.instagram;

import android.util.Log;

import io.veltelor.veltelor.R;

import java.util.ArrayList;

public class LinkedInstagramAccountPresenter implements LinkedInstagramAccountContract.Presenter {

    private LinkedInstagramAccountContract.View mView;
    private InstagramDataProcessor mInstagramDataProcessor;

    public LinkedInstagramAccountPresenter(LinkedInstagramAccountContract.View view, InstagramDataProcessor instagramDataProcessor) {
        this.mView = view;
        this.mInstagramDataProcessor = instagramDataProcessor;
    }

    @Override
    public void startHighlightSelection() {
        // An empty string is passed through as is when no token is stored; the presenter does not
        // check authorization first.
        String accessToken = InstagramUtil.getAccessToken();
        mInstagramDataProcessor.getRecentInstagramPosts(accessToken, new InstagramDataProcessor.RecentPostsRequestCompleteCallback() {

            @Override
            public void onSuccess(ArrayList<InstagramPost> posts) {
                // The fetched posts go straight to the view, which opens the selection dialog.
                mView.showInstagramHighlightDialog(posts);
            }

            @Override
            public void onError(String error) {
                // The error text from the callback is not logged; only a fixed message is.
                Log.e("ERROR_LOG", "Fetch recent posts from Instagram failure.");
                mView.displayError(R.string.instagram_error_fetching_posts);
            }
        });
    }
}
