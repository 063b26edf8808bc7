/*
 * Fetches the signed-in user's Instagram account fields and recent media, and reports each outcome
 * through a callback. The constructor builds one Retrofit service over the stored base URL with a
 * Gson converter, and both public methods share it. Each method enqueues one call and sends the
 * caller's token as the access_token query parameter. Retrofit runs the request in the background
 * and, on Android, delivers the result on the main thread. An HTTP error, a missing body, or a
 * network or parse failure becomes onError; a usable body becomes onSuccess, and one of the two is
 * called per request.
 */
package io.veltelor.veltelor.social.instagram;

import android.app.Activity;
import android.content.Context;

import io.veltelor.veltelor.dataclasses.InstagramMediaList;
import io.veltelor.veltelor.dataclasses.InstagramUserInfo;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Reads the signed-in user's account and recent media from the Instagram Graph API. The base URL
 * is the "INSTAGRAM_API_URL" setting, by default Instagram's graph host.
 */
public class InstagramDataProcessor {

    interface InstagramGraphService {

        @GET("me")
        Call<InstagramUserInfo> getUserInfo(@Query("fields") String fields,
                                            @Query("access_token") String accessToken);

        @GET("me/media")
        Call<InstagramMediaList> getRecentMedia(@Query("fields") String fields,
                                                @Query("access_token") String accessToken);
    }

    public interface UserInfoRequestCompleteCallback {
        void onSuccess(InstagramUser user);
        void onError(String message);
    }

    public interface RecentPostsRequestCompleteCallback {
        void onSuccess(ArrayList<InstagramPost> posts);
        void onError(String error);
    }

    public interface FetchingCompleteCallback<T> {
        void onSuccess(T data);
        void onError(String message);
    }

    private InstagramGraphService api;

    public InstagramDataProcessor(Activity activity) {
        // Retrofit.Builder.baseUrl throws IllegalArgumentException unless the URL ends in "/", so
        // a stored value without it fails the constructor.
        String baseUrl = activity.getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE)
                .getString("INSTAGRAM_API_URL", "https://graph.instagram.com/");
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(InstagramGraphService.class);
    }

    public void getInstagramUserInfo(String accessToken, UserInfoRequestCompleteCallback callback) {
        api.getUserInfo("account_type,id,media_count,username", accessToken).enqueue(new Callback<InstagramUserInfo>() {
            @Override
            public void onResponse(Call<InstagramUserInfo> call, Response<InstagramUserInfo> response) {
                InstagramUserInfo info = response.body();
                // Success is checked before the body, because on a non-2xx response body() is null
                // and message() holds the HTTP reason phrase.
                if (!response.isSuccessful() || info == null) {
                    callback.onError(response.message());
                    return;
                }
                // Copies the four fields named in the request into InstagramUser.
                callback.onSuccess(new InstagramUser(info.getAccount_type(), info.getId(),
                        info.getMedia_count(), info.getUsername()));
            }

            @Override
            public void onFailure(Call<InstagramUserInfo> call, Throwable t) {
                // This is reached for network failures and for bodies Gson cannot parse, and
                // getMessage() may be null.
                callback.onError(t.getMessage());
            }
        });
    }

    public void getRecentInstagramPosts(String accessToken, RecentPostsRequestCompleteCallback callback) {
        // Requests only media_url, the single field InstagramPost keeps.
        api.getRecentMedia("media_url", accessToken).enqueue(new Callback<InstagramMediaList>() {
            @Override
            public void onResponse(Call<InstagramMediaList> call, Response<InstagramMediaList> response) {
                InstagramMediaList mediaList = response.body();
                // A null data list counts as an error, so onSuccess never gets null, while an
                // empty list still succeeds.
                if (!response.isSuccessful() || mediaList == null || mediaList.getData() == null) {
                    callback.onError(response.message());
                    return;
                }
                callback.onSuccess(mediaList.getData());
            }

            @Override
            public void onFailure(Call<InstagramMediaList> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }
}
