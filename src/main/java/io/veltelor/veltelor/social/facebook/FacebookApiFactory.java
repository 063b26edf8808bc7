package io.veltelor.veltelor.social.facebook;

import android.app.Activity;
import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services for the Facebook Graph API. The base URL is the "GRAPH_API_URL"
 * setting, by default https://graph.facebook.com/. The access token goes with each call as a
 * query parameter (see InstagramService).
 */
public class FacebookApiFactory {

	private Retrofit mRetrofit;

	public FacebookApiFactory(Activity activity) {
		String graphUrl = activity.getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE)
				.getString("GRAPH_API_URL", "https://graph.facebook.com/");
		mRetrofit = new Retrofit.Builder()
				.baseUrl(graphUrl)
				.addConverterFactory(GsonConverterFactory.create())
				.build();
	}

	public <S> S getApi(Class<S> serviceClass) {
		return mRetrofit.create(serviceClass);
	}
}
