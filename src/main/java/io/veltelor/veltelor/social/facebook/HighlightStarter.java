/*
 * Starts highlight selection. With an authorized Facebook session, it fetches recent posts using
 * the current access token and passes either the list or an error resource to the listener.
 * Without one, it calls onNotAuthorized.
 */
package io.veltelor.veltelor.social.facebook;

import android.util.Log;

import com.facebook.AccessToken;

import io.veltelor.veltelor.R;

import java.util.ArrayList;

public class HighlightStarter {

	private RecentPostsFetcher fetcher;
	private HighlightContract.HighlightListener listener;

	public HighlightStarter(HighlightContract.HighlightListener listener, RecentPostsFetcher fetcher) {
		this.fetcher = fetcher;
		this.listener = listener;
	}

	public void startHighlightSelection() {
		if(FacebookAuthKt.isAuthorized()) {
			String accessToken = AccessToken.getCurrentAccessToken().getToken();
			fetcher.fetchRecentPosts(accessToken, new RecentPostsFetcher.RecentPostsCallback() {
				@Override
				public void onSuccess(ArrayList<FacebookPost> fetchedList) {
					// Both callbacks come from the fetcher's onPostExecute, which runs on the main
					// thread.
					listener.onPostsLoaded(fetchedList);
				}

				@Override
				public void onError(String error) {
					Log.e("ERROR_LOG", "Fetch recent posts from Facebook failure.");
					// The fetcher's error text is not passed on; the listener gets a fixed string
					// resource.
					listener.displayError(R.string.facebook_error_fetching_posts);
				}
			});
		} else {
			listener.onNotAuthorized();
		}
	}
}
