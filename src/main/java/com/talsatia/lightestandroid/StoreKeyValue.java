package com.talsatia.lightestandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store behind every settings class, on the app's SharedPreferences. The preferences sit
 * in a static field set by each constructor, because Bluetooth's static getters read them too.
 */
class StoreKeyValue {
    private static SharedPreferences preferences;

    StoreKeyValue(Activity parent) {
        preferences = parent.getSharedPreferences(BuildConfig.APPLICATION_ID, Context.MODE_PRIVATE);
    }

    static String getStringValue(String key, String defaultValue) { return preferences.getString(key, defaultValue); }
    void setStringValue(String key, String value) { preferences.edit().putString(key, value).commit(); }

    boolean getBooleanValue(String key, boolean defaultValue) { return preferences.getBoolean(key, defaultValue); }
    void setBooleanValue(String key, boolean value) { preferences.edit().putBoolean(key, value).commit(); }

    int getIntValue(String key, int defaultValue) { return preferences.getInt(key, defaultValue); }
    void setIntValue(String key, int value) { preferences.edit().putInt(key, value).commit(); }
}
