// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry
// here serves. It has only the members the app calls; events are recorded locally in the log,
// nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.i("FirebaseAnalytics", name + " " + params);
        }
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String SHARE = "share";
        public static final String VIEW_ITEM = "view_item";
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String LOCATION_ID = "location_id";
    }
}
