/*
 * Wraps one SharedPreferences file and a single shared editor for app-wide key-value storage. init
 * must run before any other call, because both fields are lateinit. The put methods only stage
 * changes in the editor until apply() or an Immediately variant saves them. Because the editor is
 * shared, a commit also writes any edits staged earlier.
 */
package com.ixmeto.xs_webview_plugin.util

import android.content.Context
import android.content.SharedPreferences

object PreferenceUtils {
    private const val PREFERENCE_NAME = "FlutterSharedPreferences"

    /**
     * The flutter. prefix and the FlutterSharedPreferences file name match what Flutter's
     * shared_preferences plugin uses on Android, so Dart code can read this key.
     */
    const val KEY_PUSH_CLIENT_ID = "flutter.key_push_client_id"

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    fun init(context: Context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
    }

    fun putInt(key: String, value: Int) {
        editor.putInt(key, value)
    }

    fun putIntImmediately(key: String, value: Int) {
        editor.putInt(key, value).commit()
    }

    fun getInt(key: String): Int {
        return sharedPreferences.getInt(key, 0)
    }

    fun putString(key: String, value: String?) {
        editor.putString(key, value)
    }

    fun putStringImmediately(key: String, value: String?) {
        editor.putString(key, value).commit()
    }

    fun getString(key: String): String? {
        return sharedPreferences.getString(key, "")
    }

    fun apply() {
        editor.apply()
    }
}
