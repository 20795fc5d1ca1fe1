/*
 * The app's one SharedPreferences file, with typed get and put.
 */
package com.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    /**
     * Every instance opens the same private file, so a value put through one instance is seen by
     * any other.
     */
    private static final String NAME = "app_data";
    private final SharedPreferences preferences;

    public SharedPreferencesUtils(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each getter reads the type it names; SharedPreferences throws ClassCastException when the
     * key holds a different type.
     */
    public String get(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public long get(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    /**
     * This int getter takes no default and returns 0 for a missing key.
     */
    public int get(String key) {
        return preferences.getInt(key, 0);
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background, so a get
     * right after a put sees the new value.
     */
    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
