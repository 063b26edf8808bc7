// Stand-in for android-oauth-client's DialogFragmentController (com.wu-man:android-oauth-client),
// which no registry here serves. Twitter sign-in is a service that is not rebuilt; this only
// carries the settings the app's subclasses supply. Only the members the app uses are here.
package com.wuman.android.auth;

import android.app.FragmentManager;

import java.io.IOException;

public abstract class DialogFragmentController {

    public DialogFragmentController(FragmentManager fragmentManager, boolean fullScreen) {
    }

    public abstract boolean isJavascriptEnabledForWebView();

    public abstract boolean disableWebViewCache();

    public abstract boolean removePreviousCookie();

    public abstract String getRedirectUri() throws IOException;
}
