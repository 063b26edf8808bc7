// Stand-in for android-oauth-client's OAuthManager (com.wu-man:android-oauth-client), which no
// registry here serves: only the two callback types the app uses.
package com.wuman.android.auth;

import java.io.IOException;
import java.util.concurrent.CancellationException;

public class OAuthManager {

    public interface OAuthCallback<T> {
        void run(OAuthFuture<T> future);
    }

    public interface OAuthFuture<V> {
        V getResult() throws CancellationException, IOException;
    }
}
