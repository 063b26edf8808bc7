/*
 * Wraps one private Android SharedPreferences file in a process-wide singleton that stores
 * strings, numbers and booleans by key. The first getInstance(Context) call creates the instance,
 * and the no-argument getInstance throws until that has happened. Each put, remove or clear opens
 * an editor, writes, and commits synchronously at once. The exception is a bulk update started by
 * edit(): writes then gather in one shared editor until commit(). Doubles are kept as their string
 * form and parsed back by getDouble.
 */
package io.veltelor.veltelor.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * This is an unified data storage class.
 */

public class AppSharedPreferences {

    /**
     * A list of keys for storing values.
     */
    public static class Key {
        public static final String VELTELOR_SESSION_TOKEN_STRING = "veltelorToken";
        public static final String TUMBLR_OAUTH_STRING = "tumblrOauthToken";
        public static final String TUMBLR_OAUTH_SECRET_STRING = "tumblrOauthTokenSecret";
        public static final String FACEBOOK_ACCESS_TOKEN = "FACEBOOK_ACCESS_TOKEN";
        public static final String INSTAGRAM_ACCESS_TOKEN = "INSTAGRAM_ACCESS_TOKEN";
        public static final String TUMBLR_REQUEST_TOKEN_RAW_RESPONSE = "TUMBLR_REQUEST_TOKEN_RAW_RESPONSE";
        public static final String TUMBLR_REQUEST_TOKEN_SECRET = "TUMBLR_REQUEST_TOKEN_SECRET";
    }

    /**
     * Holds the same name as the literal the constructor opens and as SharedPreferencesManager's
     * key, so both classes read and write one file.
     */
    private static final String SHARED_PREFERENCES_KEY = "veltelorSharedPreferences";

    private SharedPreferences mPref;
    private SharedPreferences.Editor mEditor;
    /**
     * True only between edit() and commit(). While it is set, doEdit and doCommit leave mEditor
     * alone, so puts pile up in one editor.
     */
    private boolean mBulkUpdate = false;

    private static AppSharedPreferences sSharedPrefs;

    private AppSharedPreferences(Context context) {
        mPref = context.getSharedPreferences("veltelorSharedPreferences", Context.MODE_PRIVATE);
    }

    public Map<String, ?> getAll() {
        return mPref.getAll();
    }


    /**
     * Only the first call's context is used. Later calls return the existing instance whatever
     * context they pass.
     */
    public static AppSharedPreferences getInstance(Context context) {
        if (sSharedPrefs == null) {
            sSharedPrefs = new AppSharedPreferences(context);
        }
        return sSharedPrefs;
    }


    /**
     * Precondition: getInstance(Context) must already have run once in this process, or this
     * throws IllegalArgumentException.
     */
    public static AppSharedPreferences getInstance() {
        if (sSharedPrefs == null) {
            throw new IllegalArgumentException("Should use getInstance(Context) at least once" +
                    " before using this method.");
        }
        return sSharedPrefs;
    }

    public void put(String key, String val) {
        doEdit();
        mEditor.putString(key, val);
        doCommit();
    }
    public void put(String key, int val) {
        doEdit();
        mEditor.putInt(key, val);
        doCommit();
    }

    public void put(String key, boolean val) {
        doEdit();
        mEditor.putBoolean(key, val);
        doCommit();
    }

    public void put(String key, float val) {
        doEdit();
        mEditor.putFloat(key, val);
        doCommit();
    }

    public void put(String key, double val) {
        doEdit();
        // SharedPreferences has no double type, so the value is stored as a string. For example,
        // 2.5 becomes "2.5", and getDouble parses it back.
        mEditor.putString(key, String.valueOf(val));
        doCommit();
    }

    public void put(String key, long val) {
        doEdit();
        mEditor.putLong(key, val);
        doCommit();
    }

    public String getString(String key) {
        return mPref.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return mPref.getString(key, defaultValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return mPref.getInt(key, defaultValue);
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public long getLong(String key, long defaultValue) {
        return mPref.getLong(key, defaultValue);
    }

    public double getDouble(String key) {
        return getDouble(key, 0d);
    }

    public float getFloat(String key) {
        return getFloat(key, 0f);
    }
    public float getFloat(String key, float defaultValue) {
        return mPref.getFloat(key, defaultValue);
    }

    public double getDouble(String key, double defaultValue) {
        try {
            // The default is turned into a string, so a missing key parses back to the default
            // itself. A stored string that is not a number, such as "abc", lands in the catch and
            // also yields the default.
            return Double.valueOf(mPref.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPref.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return mPref.getBoolean(key, false);
    }

    /**
     * All listed keys are removed in one commit, or in the open bulk editor. An empty argument
     * list still opens and commits an editor with no changes.
     */
    public void remove(String... keys) {
        doEdit();
        for (String key : keys) {
            mEditor.remove(key);
        }
        doCommit();
    }

    public void clear() {
        doEdit();
        mEditor.clear();
        doCommit();
    }

    /**
     * Starts a bulk update by replacing mEditor with a fresh editor. Each put, remove or clear
     * after this writes into that editor without committing.
     */
    public void edit() {
        mBulkUpdate = true;
        mEditor = mPref.edit();
    }

    /**
     * Must follow edit(), because it calls mEditor directly. It commits synchronously everything
     * written since edit(), then clears the editor so the next single put opens its own.
     */
    public void commit() {
        mBulkUpdate = false;
        mEditor.commit();
        mEditor = null;
    }

    /**
     * Outside a bulk update, opens an editor only if none is held. Inside one, it keeps the editor
     * that edit() created.
     */
    private void doEdit() {
        if (!mBulkUpdate && mEditor == null) {
            mEditor = mPref.edit();
        }
    }

    /**
     * Commits and drops the editor only outside a bulk update, so each single put becomes its own
     * synchronous commit.
     */
    private void doCommit() {
        if (!mBulkUpdate && mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }
}
