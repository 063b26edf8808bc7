package io.veltelor.veltelor.session;

import com.google.firebase.messaging.FirebaseMessagingService;

import io.veltelor.veltelor.data.AppSharedPreferences;

/**
 * Receives the push registration token and stores it under "FirebaseToken", where
 * AppActivity.refreshFirebaseToken reads it. Clearing "FirebaseTokenRefreshed" makes the next
 * AppActivity start send the new token to the backend.
 */
public class PushTokenService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        AppSharedPreferences preferences = AppSharedPreferences.getInstance(this);
        preferences.put("FirebaseToken", token);
        preferences.put("FirebaseTokenRefreshed", false);
    }
}
