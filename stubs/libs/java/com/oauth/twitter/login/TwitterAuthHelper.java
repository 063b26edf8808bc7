// Stand-in for the Twitter login helper the app imports as com.oauth.twitter.login.TwitterAuthHelper,
// a class no registry here serves. It is the android-oauth-client dialog controller under other
// names: the app's four overrides answer the controller's four settings, in the same order.
package com.oauth.twitter.login;

import android.app.FragmentManager;

import com.wuman.android.auth.DialogFragmentController;

import java.io.IOException;

public abstract class TwitterAuthHelper extends DialogFragmentController {

    public TwitterAuthHelper(FragmentManager fragmentManager, boolean fullScreen) {
        super(fragmentManager, fullScreen);
    }

    public abstract boolean isLoginRequired();

    public abstract boolean isDebugMode();

    public abstract boolean isForceLogin();

    public abstract String getAuthUrl() throws IOException;

    @Override
    public boolean isJavascriptEnabledForWebView() {
        return isLoginRequired();
    }

    @Override
    public boolean disableWebViewCache() {
        return isDebugMode();
    }

    @Override
    public boolean removePreviousCookie() {
        return isForceLogin();
    }

    @Override
    public String getRedirectUri() throws IOException {
        return getAuthUrl();
    }
}
