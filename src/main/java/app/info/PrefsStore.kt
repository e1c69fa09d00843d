/*
 * Stores primitive values in one private SharedPreferences file, with keys namespaced as
 * "domain.key" so a domain can be read, removed or cleared together. init must run before any
 * other call, because both fields are lateinit.
 */
package app.info

import android.content.Context
import android.content.SharedPreferences

/**
 * 本地存储工具类，可以用来存入或获取普通类型的数据
 */
object PrefsStore {

    private lateinit var prefs: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    fun init(context: Context) {
        // 创建存储该文件的SharedPreferences对象。
        prefs = context.getSharedPreferences("xs_shared_preference", Context.MODE_PRIVATE)
        // A single editor is reused by every write, and each put commits at once, synchronously on
        // the caller's thread.
        editor = prefs.edit()
    }

    fun putValue(domain: String, key: String, value: Any) {
        // Example: domain "user" and key "name" give the stored key "user.name".
        val fullKey = "$domain.$key"
        // Values of other types, such as Long or Double, fall to the empty else branch and are not
        // stored.
        when (value) {
            is String -> this.putString(fullKey, value)
            is Int -> this.putInt(fullKey, value)
            is Float -> this.putFloat(fullKey, value)
            is Boolean -> this.putBoolean(fullKey, value)
            else -> {
                // 其他类型暂不支持
            }
        }
    }

    fun getValue(domain: String, key: String): Any? {
        val fullKey = "$domain.$key"
        // Returns the value with whatever type it was stored as, or null when the key is absent.
        return prefs.all[fullKey]
    }

    fun removeKey(domain: String, key: String) {
        val fullKey = "$domain.$key"
        editor.remove(fullKey).commit()
    }

    fun clearDomain(domain: String) {
        // The prefix includes the dot, so clearing "user" leaves "username.x" untouched; all
        // removals go out in one commit.
        val keys = prefs.all.keys
        for(key in keys) {
            if (key.startsWith("$domain.")) {
                editor.remove(key)
            }
        }
        editor.commit()
    }

    fun getString(key: String): String? {
        return prefs.getString(key, "")
    }

    fun putString(key: String, value: String?) {
        editor.putString(key, value).commit()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value).commit()
    }

    fun putInt(key: String, value: Int) {
        editor.putInt(key, value).commit()
    }

    fun putFloat(key: String, value: Float) {
        editor.putFloat(key, value).commit()
    }

}
