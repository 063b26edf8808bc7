/*
 * Opens the same private preferences file that AppSharedPreferences uses and returns the raw
 * SharedPreferences, without going through the singleton.
 */
package io.veltelor.veltelor.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This is an unified data storage class.
 */

public class SharedPreferencesManager {
    private static final String SHARED_PREFERENCES_KEY = "veltelorSharedPreferences";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }
}
