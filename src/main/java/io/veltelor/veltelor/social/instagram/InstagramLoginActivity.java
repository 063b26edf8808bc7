package io.veltelor.veltelor.social.instagram;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * STAND-IN for the Instagram sign-in (a host that isn't rebuilt here). Instead of the Instagram
 * login page it takes the access token from the "INSTAGRAM_STANDIN_TOKEN" setting, stores it
 * where the callers read it (InstagramUtil) and finishes with RESULT_OK; with no token set it
 * finishes with RESULT_CANCELED.
 */
public class InstagramLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String token = getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE)
                .getString("INSTAGRAM_STANDIN_TOKEN", null);
        if (token == null || token.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            InstagramUtil.setAccessToken(token);
            setResult(RESULT_OK);
        }
        finish();
    }
}
