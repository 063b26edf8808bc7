/*
 * Runs Tumblr OAuth 1.0a sign-in in two passes of this activity, chosen by whether the starting
 * intent carries a URI. Without one, a RequestTokenTask fetches a request token, its secret and
 * raw response are saved in AppSharedPreferences, and an AuthUrlTask builds the authorize URL,
 * which is opened in a browser. With one, the request token is rebuilt from the URI's oauth_token
 * and the saved values, and AccessTokenTask trades it and oauth_verifier for an access token
 * stored under the keys TumblrTokenStore reads. After that, UsernameFetchTask reads those tokens
 * to get the user's name, which is then saved as a social account. Each network call runs in
 * doInBackground, and its onPostExecute hands the outcome to a callback on the main thread.
 */
package io.veltelor.veltelor.social.tumblr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.exceptions.JumblrException;
import com.tumblr.jumblr.types.User;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.data.AppSharedPreferences;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.util.activity.SnackbarHost;

/**
 * Activity that takes care of Tumblr login
 */

public class TumblrLoginActivity extends AppCompatActivity implements SnackbarHost {
    /**
     * Built once in onCreate and used by every task in both passes.
     */
    private com.github.scribejava.core.oauth.OAuth10aService oauthService;
    /**
     * Set only in the first pass. A new activity instance starts with this field null, so the
     * second pass cannot use it and rebuilds the token from stored values instead.
     */
    private com.github.scribejava.core.model.OAuth1RequestToken requestToken;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tumblr_login_activity);

        loginButton = findViewById(R.id.tumblr_login_button);
        // The button never starts a login; the flow starts by itself in onCreate, so the button
        // only leaves the screen.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Tumblr's OAuth endpoints live under the "TUMBLR_OAUTH_URL" setting, by default Tumblr's.
        final String oauthUrl = getSharedPreferences("VeltelorKeyValStore", MODE_PRIVATE)
                .getString("TUMBLR_OAUTH_URL", "https://www.tumblr.com/oauth/");
        oauthService = new com.github.scribejava.core.builder.ServiceBuilder("YOUR_TUMBLR_CONSUMER_KEY")
                .apiSecret("YOUR_TUMBLR_CONSUMER_SECRET")
                .callback("brandieapp://oauth/ok") //This must match either wiht your manifest or your tumblr settings.
                .build(new com.github.scribejava.apis.TumblrApi() {
                    @Override
                    public String getRequestTokenEndpoint() {
                        return oauthUrl + "request_token";
                    }

                    @Override
                    public String getAccessTokenEndpoint() {
                        return oauthUrl + "access_token";
                    }

                    @Override
                    public String getAuthorizationBaseUrl() {
                        return oauthUrl + "authorize";
                    }
                });

        // A non-null URI selects the second pass (access token); null selects the first (request
        // token).
        Uri uri = getIntent().getData();

        if (uri != null) {
            String oauthToken = uri.getQueryParameter("oauth_token");
            String oauthVerifier = uri.getQueryParameter("oauth_verifier");
            // Both stored values are read before the cache is cleared, because
            // clearRequestTokenCache removes exactly these two keys. They are removed whatever
            // happens next.
            String secret = TumblrTokenStore.getRequestTokenSecret();
            String response = TumblrTokenStore.getRawRequestTokenResponse();
            TumblrTokenStore.clearRequestTokenCache();

            // If either query parameter is absent, the pass ends with RESULT_CANCELED and no
            // network call is made.
            if (oauthToken == null || oauthVerifier == null) {
                Log.e("ERROR_LOG", "Error logging into Tumblr");
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // The token comes from the URI and the secret from storage. The service needs both to
            // sign the access token request.
            com.github.scribejava.core.model.OAuth1RequestToken oAuth1RequestToken = new com.github.scribejava.core.model.OAuth1RequestToken(
                    oauthToken, secret, response
            );

            new AccessTokenTask(oAuth1RequestToken, oauthService, oauthVerifier, new DataProcessor.LoadingCompleteCallback() {
                @Override
                public void onSuccess() {
                    Log.i("VELTELOR_LOG", "Successfully authenticated Tumblr");

                    // Login was successful
                    saveTumblrUsername();
                    // saveTumblrUsername only starts a background task and returns, so the result
                    // is set and the activity finishes before the username is known.
                    setResult(RESULT_OK);
                    finish();
                    onBackPressed();
                }

                @Override
                public void onError(String msg) {
                    Log.e("ERROR_LOG", "Error authenticating Tumblr: " + msg);

                    setResult(RESULT_CANCELED);
                    finish();
                }
            }).execute();
        } else {
            // First pass: the request token must exist before the authorize URL can be built, so
            // AuthUrlTask is started only from this success callback.
            new RequestTokenTask(oauthService, new DataProcessor.FetchingCompleteCallback() {
                @Override
                public void onSuccess(Object data) {
                    Log.i("VELTELOR_LOG", "Successfully got the request token for Tumblr");

                    // The cast is needed because this callback is declared without a type
                    // argument.
                    requestToken = (com.github.scribejava.core.model.OAuth1RequestToken) data;
                    // Saved so that the second pass, running in a fresh instance, can rebuild the
                    // request token through TumblrTokenStore, which reads these same keys.
                    AppSharedPreferences.getInstance().put("TUMBLR_REQUEST_TOKEN_SECRET", requestToken.getTokenSecret());
                    AppSharedPreferences.getInstance().put("TUMBLR_REQUEST_TOKEN_RAW_RESPONSE", requestToken.getRawResponse());

                    new AuthUrlTask(requestToken, oauthService, new DataProcessor.FetchingCompleteCallback<String>() {
                        @Override
                        public void onSuccess(String authUrl) {
                            Log.i("VELTELOR_LOG", "Successfully loaded Tumblr authUrl");

                            // The browser shows Tumblr's authorize page while this activity stays
                            // open in the background.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
                            startActivityForResult(intent, 1);
                        }

                        @Override
                        public void onError(String msg) {
                            Log.e("ERROR_LOG", "Error authenticating Tumblr: " + msg);

                            // Something went wrong
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }).execute();
                }
                @Override
                public void onError(String msg) {
                    // Every failure in either pass ends the same way: RESULT_CANCELED, then
                    // finish.
                    Log.e("ERROR_LOG", "Error authenticating Tumblr: " + msg);

                    // Something went wrong
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }).execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches the signed-in user's name in the background, then records it with DataProcessor
     * under "INDICATOR_TUMBLR". Failures at either step are only logged, and the login itself
     * still counts as successful.
     */
    private void saveTumblrUsername() {
        DataProcessor dataProcessor = new DataProcessor(this);

        // This catch covers only what runs on the calling thread. Errors inside the task's
        // background work are caught in doInBackground and reach the callback's onError.
        try {
            // The Tumblr API host is the "TUMBLR_API_HOST" setting, by default Tumblr's.
            String apiHost = getSharedPreferences("VeltelorKeyValStore", MODE_PRIVATE)
                    .getString("TUMBLR_API_HOST", "api.tumblr.com");
            new UsernameFetchTask(apiHost, new DataProcessor.FetchingCompleteCallback<String>() {
                @Override
                public void onSuccess(String username) {
                    dataProcessor.addSocialAccount("INDICATOR_TUMBLR", username, new DataProcessor.LoadingCompleteCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d("DEBUG_LOG", "Successfully added social media username");
                        }

                        @Override
                        public void onError(String msg) {
                            Log.e("ERROR_LOG", "Error adding social media username: " + msg);
                        }
                    });
                }

                @Override
                public void onError(String msg) {
                    Log.e("ERROR_LOG", "Error fetching Tumblr Username: " + msg);
                }
            }).execute();
        } catch (JumblrException e) {
            Log.e("ERROR_LOG", e.getResponseCode() + " " + e.getMessage());
        }
    }

    /**
     * Satisfies SnackbarHost by handing out the base context rather than the activity itself.
     */
    @Override
    public Context getContext() {
        return getBaseContext();
    }

    /**
     * Network errors reported through SnackbarHost produce no visible message on this screen.
     */
    @Override
    public void showNetworkError() {
        //NOP
    }

    /**
     * Depends on the access token that AccessTokenTask stores, so it must only run after that task
     * has succeeded.
     */
    private static class UsernameFetchTask extends AsyncTask<Void, Void, Void> {
        private DataProcessor.FetchingCompleteCallback<String> callback;
        private JumblrClient client;
        private User user;
        private String apiHost;

        private UsernameFetchTask(String apiHost, DataProcessor.FetchingCompleteCallback<String> callback) {
            this.apiHost = apiHost;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            client = new JumblrClient("YOUR_TUMBLR_CONSUMER_KEY", "YOUR_TUMBLR_CONSUMER_SECRET");
            // The token and secret are read in the background from the keys written by
            // fetchAccessToken.
            client.setToken(TumblrTokenStore.getOauthToken(), TumblrTokenStore.getOauthTokenSecret());
            // Points Jumblr's requests at the configured host, api.tumblr.com by default.
            client.getRequestBuilder().setHostname(apiHost);

            // Any exception leaves user null, and onPostExecute turns a null user into onError.
            try {
                user = client.user();
            } catch (Exception e) {
                Log.e("ERROR_LOG", "Error fetching Tumblr user: " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (user == null) {
                callback.onError("Error fetching Tumblr username");
                return;
            }

            Log.d("DEBUG_LOG", user.getName());

            callback.onSuccess(user.getName());
        }
    }

    /**
     * Second pass: trades the rebuilt request token and the verifier for an access token,
     * reporting true or false.
     */
    private static class AccessTokenTask extends AsyncTask<Void, Void, Boolean> {
        private com.github.scribejava.core.model.OAuth1RequestToken requestToken;
        private com.github.scribejava.core.oauth.OAuth10aService oauthService;
        private String verifier;
        private DataProcessor.LoadingCompleteCallback callback;

        @Override
        protected Boolean doInBackground(Void... voids) {
            return fetchAccessToken(voids);
        }

        /**
         * The value is never null, because fetchAccessToken returns only true or false.
         */
        @Override
        protected void onPostExecute(Boolean loggedOn) {
            // Access token was fetched
            if (loggedOn) callback.onSuccess();
            else callback.onError("Error authenticating Tumblr");
        }

        private AccessTokenTask(com.github.scribejava.core.model.OAuth1RequestToken requestToken, com.github.scribejava.core.oauth.OAuth10aService oauthService,
                                String verifier, DataProcessor.LoadingCompleteCallback callback) {
            this.requestToken = requestToken;
            this.oauthService = oauthService;
            this.verifier = verifier;
            this.callback = callback;
        }

        /**
         * On success both tokens are saved before true is returned, so the callback's onSuccess
         * can rely on them being in storage.
         */
        protected Boolean fetchAccessToken(Void... params) {
            try {
                com.github.scribejava.core.model.OAuth1AccessToken accessToken = oauthService.getAccessToken(requestToken, verifier);

                AppSharedPreferences.getInstance().put("tumblrOauthToken", accessToken.getToken());
                AppSharedPreferences.getInstance().put("tumblrOauthTokenSecret", accessToken.getTokenSecret());
            } catch (Exception e) {
                e.printStackTrace();

                Log.e("ERROR_LOG",  "Error getting Tumblr request token: " + e.toString());
                Log.i("VELTELOR_LOG", "User didn't allow Tumblr");

                return false;
            }

            return true;
        }
    }

    /**
     * Builds the authorize URL from the request token. A null authUrl after the background work is
     * how failure reaches onPostExecute.
     */
    private static class AuthUrlTask extends AsyncTask<Void, Void, Void> {
        private com.github.scribejava.core.model.OAuth1RequestToken requestToken;
        private com.github.scribejava.core.oauth.OAuth10aService oauthService;
        private String authUrl;
        private DataProcessor.FetchingCompleteCallback<String> callback;

        private AuthUrlTask(com.github.scribejava.core.model.OAuth1RequestToken requestToken, com.github.scribejava.core.oauth.OAuth10aService oauthService,
                            DataProcessor.FetchingCompleteCallback<String> callback) {
            this.requestToken = requestToken;
            this.oauthService = oauthService;
            this.callback = callback;
            authUrl = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                authUrl = oauthService.getAuthorizationUrl(requestToken);
            } catch (Exception e) {
                e.printStackTrace();

                Log.e("ERROR_LOG",  "Error getting Tumblr request token: " + e.toString());
                Log.i("VELTELOR_LOG", "User didn't allow Tumblr");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Authorization URL was fetched
            if (authUrl != null) callback.onSuccess(authUrl);
            else callback.onError("Error authenticating Tumblr");
        }
    }

    /**
     * First step of the flow. A null requestToken after doInBackground tells onPostExecute to
     * report an error.
     */
    private static class RequestTokenTask extends AsyncTask<Void, Void, Void> {
        private com.github.scribejava.core.model.OAuth1RequestToken requestToken;
        private com.github.scribejava.core.oauth.OAuth10aService oauthService;
        private DataProcessor.FetchingCompleteCallback<com.github.scribejava.core.model.OAuth1RequestToken> callback;

        private RequestTokenTask(com.github.scribejava.core.oauth.OAuth10aService oauthService,
                                 DataProcessor.FetchingCompleteCallback<com.github.scribejava.core.model.OAuth1RequestToken> callback) {
            this.oauthService = oauthService;
            this.callback = callback;
            requestToken = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                requestToken = oauthService.getRequestToken();
            } catch (Exception e) {
                e.printStackTrace();

                Log.e("ERROR_LOG",  "Error getting Tumblr request token: " + e.toString());
                Log.i("VELTELOR_LOG", "User didn't allow Tumblr");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Request token was fetched
            if (requestToken != null) callback.onSuccess(requestToken);
            else callback.onError("Error authenticating Tumblr");
        }
    }
}
