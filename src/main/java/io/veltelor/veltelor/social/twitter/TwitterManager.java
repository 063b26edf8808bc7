package io.veltelor.veltelor.social.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.wuman.android.auth.DialogFragmentController;
import com.wuman.android.auth.OAuthManager;

import io.veltelor.veltelor.api.poko.req.TwitterInfo;
import io.veltelor.veltelor.data.DataProcessor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The user's Twitter account: signs in, keeps the credential in SharedPreferences, posts photos
 * and reports each post's outcome to the IndicatorListener. The Twitter API base URL is the
 * "TWITTER_API_URL" setting, by default https://api.twitter.com/.
 */
public class TwitterManager {

    public interface IndicatorListener {
        void onIndicatorUpdate(String indicator, boolean success);
    }

    private static final String ACCESS_TOKEN_KEY = "TWITTER_ACCESS_TOKEN";

    private Activity activity;
    // Settings of the sign-in dialog; the stand-in sign-in below shows no dialog.
    private DialogFragmentController authHelper;
    private SharedPreferences prefs;
    private String baseUrl;
    private OkHttpClient client = new OkHttpClient();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Credential credential;
    private IndicatorListener listener;

    public TwitterManager(Activity activity, DialogFragmentController authHelper) {
        this.activity = activity;
        this.authHelper = authHelper;
        prefs = activity.getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE);
        baseUrl = prefs.getString("TWITTER_API_URL", "https://api.twitter.com/");
        restoreSession();
    }

    /**
     * Loads the stored credential, if any.
     *
     * @return whether there is a signed-in account
     */
    public boolean restoreSession() {
        String accessToken = prefs.getString(ACCESS_TOKEN_KEY, null);
        credential = accessToken == null ? null
                : new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(accessToken);
        return isLoggedIn();
    }

    public boolean isLoggedIn() {
        return credential != null;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
        prefs.edit().putString(ACCESS_TOKEN_KEY, credential.getAccessToken()).apply();
    }

    /**
     * The callback that keeps the credential a sign-in hands back; for loadCredential.
     */
    public OAuthManager.OAuthCallback<Credential> getCredential() {
        return future -> {
            try {
                setCredential(future.getResult());
            } catch (CancellationException | IOException e) {
                Log.e("ERROR_LOG", "Twitter sign-in did not complete: " + e);
            }
        };
    }

    /**
     * Runs the sign-in and hands its result to callback later on the main thread, as the sign-in
     * dialog does; getResult() throws CancellationException when the user did not sign in.
     */
    public void loadCredential(OAuthManager.OAuthCallback<Credential> callback) {
        mainHandler.post(() -> callback.run(signIn()));
    }

    /**
     * STAND-IN for Twitter's OAuth sign-in (a host that isn't rebuilt here): the access token
     * comes from the "TWITTER_STANDIN_TOKEN" setting; with none set the sign-in is cancelled.
     */
    private OAuthManager.OAuthFuture<Credential> signIn() {
        String accessToken = prefs.getString("TWITTER_STANDIN_TOKEN", null);
        return () -> {
            if (accessToken == null || accessToken.isEmpty()) {
                throw new CancellationException("Twitter sign-in cancelled");
            }
            return new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(accessToken);
        };
    }

    public void clearAccount() {
        credential = null;
        prefs.edit().remove(ACCESS_TOKEN_KEY).apply();
    }

    /**
     * Reads the account's name and follower counts from Twitter and stores them on the backend.
     */
    public void verifyAccount() {
        DataProcessor dataProcessor = new DataProcessor(activity);
        Request request = new Request.Builder()
                .url(baseUrl + "1.1/account/verify_credentials.json")
                .header("Authorization", "Bearer " + credential.getAccessToken())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ERROR_LOG", "Twitter account check failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        Log.e("ERROR_LOG", "Twitter account check failed: " + r.code());
                        return;
                    }
                    JSONObject user = new JSONObject(r.body().string());
                    TwitterInfo info = new TwitterInfo(user.getInt("followers_count"),
                            user.getInt("friends_count"), user.getString("screen_name"));
                    dataProcessor.updateTwitterInfo(info, new DataProcessor.LoadingCompleteCallback() {
                        @Override
                        public void onSuccess() {
                            Log.i("VELTELOR_LOG", "Updated Twitter info on backend");
                        }

                        @Override
                        public void onError(String message) {
                            Log.e("ERROR_LOG", "Updating Twitter info on backend failed: " + message);
                        }
                    });
                } catch (JSONException e) {
                    Log.e("ERROR_LOG", "Twitter account check failed: " + e);
                }
            }
        });
    }

    public void setListener(IndicatorListener listener) {
        this.listener = listener;
    }

    /**
     * Uploads the photo (base64) and tweets it. Blocks until done, so it must run off the main
     * thread; the outcome goes to the listener on the main thread.
     */
    public void uploadPhoto(String base64Image) {
        boolean success = false;
        try {
            Request upload = new Request.Builder()
                    .url(baseUrl + "1.1/media/upload.json")
                    .header("Authorization", "Bearer " + credential.getAccessToken())
                    .post(new FormBody.Builder().add("media_data", base64Image).build())
                    .build();
            String mediaId = null;
            try (Response response = client.newCall(upload).execute()) {
                if (response.isSuccessful()) {
                    mediaId = new JSONObject(response.body().string()).getString("media_id_string");
                }
            }
            if (mediaId != null) {
                Request status = new Request.Builder()
                        .url(baseUrl + "1.1/statuses/update.json")
                        .header("Authorization", "Bearer " + credential.getAccessToken())
                        .post(new FormBody.Builder().add("media_ids", mediaId).build())
                        .build();
                try (Response response = client.newCall(status).execute()) {
                    success = response.isSuccessful();
                }
            }
        } catch (IOException | JSONException e) {
            Log.e("ERROR_LOG", "Twitter upload failed: " + e);
        }

        IndicatorListener current = listener;
        boolean result = success;
        if (current != null) {
            mainHandler.post(() -> current.onIndicatorUpdate("INDICATOR_TWITTER", result));
        }
    }
}
