/*
 * Wraps one private SharedPreferences file named xs_gprinter_tsc. Every instance reads and writes
 * the same file, so getInstance can build a new one on each call.
 */
package com.ixmeto.xs_gprinter_tsc.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The printer settings that outlive the app (the last printer's address and name). Values come
 * first, keys second.
 */
public class AppPreferences {

    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("xs_gprinter_tsc", Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public void putString(String value, String key) {
        // apply writes to disk in the background, but the new value can be read from memory at
        // once.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Returns defaultValue when the key was never stored.
     */
    public String getString(String defaultValue, String key) {
        return preferences.getString(key, defaultValue);
    }
}
