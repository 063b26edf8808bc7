/*
 * Fetches the user's uploaded photos off the main thread. fetchRecentPosts creates a
 * FetchPostsTask. Its doInBackground runs the Retrofit call synchronously and records whether it
 * succeeded. Its onPostExecute then passes either a copy of the posts or an error message to the
 * callback on the main thread.
 */
package io.veltelor.veltelor.social.facebook;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;

import io.veltelor.veltelor.api.media.FacebookMediaList;
import retrofit2.Call;
import retrofit2.Response;

public class RecentPostsFetcher {

	/****** INSTANCE VARIABLES ******/
	private InstagramService api;

	/****** INTERFACES ******/
	public interface RecentPostsCallback {
		void onSuccess(ArrayList<FacebookPost> fetchedList);
		void onError(String error);
	}

	/****** CONSTRUCTORS ******/
	public RecentPostsFetcher(Activity activity) {
		FacebookApiFactory factory = new FacebookApiFactory(activity);
		api = factory.getApi(InstagramService.class);
	}

	/****** METHODS ******/
	public void fetchRecentPosts(String accessToken, RecentPostsCallback callback) {
		// These fields are the Graph API attributes requested; FacebookPost reads picture,
		// images and name from them.
		String fields = "id,picture,link,images,name";
		FetchPostsTask task = new FetchPostsTask(api, accessToken, fields, callback);
		// An AsyncTask instance can run only once, so each fetch creates a new task.
		task.execute();
	}

	private static class FetchPostsTask extends AsyncTask<Void, Void, Void> {

		private InstagramService api;
		private String fields;
		private RecentPostsCallback callback;
		private String accessToken;

		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes the background writes
		 * visible to the main thread.
		 */
		private boolean success;
		private ArrayList<FacebookPost> posts;
		private Response<FacebookMediaList> response;

		public FetchPostsTask(InstagramService api, String accessToken, String fields, RecentPostsCallback callback) {
			this.accessToken = accessToken;
			this.callback = callback;
			this.api = api;
			this.fields = fields;
		}

		@Override
		protected Void doInBackground(Void... voids) {

			Call<FacebookMediaList> call = api.getUploadedPhotos(accessToken, fields);
			try {
				response = call.execute();
				if(response.isSuccessful()) {
					posts = response.body().getData();
					// Missing data counts as failure; a null body throws inside the try and also
					// ends as failure.
					success = posts != null;
				} else {
					success = false;
				}
			} catch(Exception e) {
				success = false;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if(!success) {
				// An HTTP error passes on the server's response message. A thrown exception or
				// missing data passes on the fixed text instead.
				if(response != null && !response.isSuccessful()) {
					callback.onError(response.message());
				} else {
					callback.onError("Error fetching recent Instagram posts.");
				}
			} else {
				// The callback receives a new list rather than the response's own data list.
				ArrayList<FacebookPost> fetchedList = new ArrayList<>(posts);
				callback.onSuccess(fetchedList);
			}
		}
	}
}
