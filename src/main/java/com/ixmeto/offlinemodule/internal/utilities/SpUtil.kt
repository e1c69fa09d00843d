/*
 * Reads and writes two SharedPreferences files, both opened once from applicationContext on first
 * access to the object. The module's own file holds only the last version; the other file supplies
 * an agreement flag and settings stored under keys prefixed with "grape_setting.", with per-module
 * gray values falling back to a global one.
 */
package com.ixmeto.offlinemodule.internal.utilities

import android.content.Context
import android.content.SharedPreferences
import com.ixmeto.offlinemodule.internal.applicationContext

object SpUtil {

    private const val MODULE_KEY_LAST_VERSION = "last_version"

    private val moduleSp: SharedPreferences =
        applicationContext.getSharedPreferences(
            "offline_module_preference",
            Context.MODE_PRIVATE
        )
    private var grapeSp: SharedPreferences =
        applicationContext.getSharedPreferences(
            "xs_shared_preference",
            Context.MODE_PRIVATE
        )

    private fun getString(key: String, defValue: String? = null, sp: SharedPreferences = moduleSp): String? {
        return sp.getString(key, defValue)
    }

    private fun setString(key: String, value: String?, sp: SharedPreferences = moduleSp) {
        // apply() writes to disk asynchronously, but later reads through the same
        // SharedPreferences see the new value at once.
        sp.edit().putString(key, value).apply()
    }

    var lastVersion: String?
        get() = getString(MODULE_KEY_LAST_VERSION)
        set(value) {
            setString(MODULE_KEY_LAST_VERSION, value)
        }

    /**
     * When no global_env setting is stored, "prod" is used.
     */
    val grapeEnv: String get() = getGrapeStringSetting(GRAPE_KEY_GLOBAL_ENV) ?: "prod"

    val grapeAgreement: Boolean get() = grapeSp.getBoolean("key_agreement", false)

    private const val GRAPE_KEY_PREFIX = "grape_setting."
    private const val GRAPE_KEY_GLOBAL_ENV = "global_env"
    private const val GRAPE_KEY_GLOBAL_GRAY = "global_gray"
    fun getGrapeStringSetting(key: String, defValue: String? = null): String? = getString(
        "$GRAPE_KEY_PREFIX$key",
        defValue,
        grapeSp
    )

    /**
     * The module-specific key wins: for moduleId "m" it reads "grape_setting.m_gray", then
     * "grape_setting.global_gray", and returns null if neither is set.
     */
    fun getGrayPayload(moduleId: String) = getGrapeStringSetting("${moduleId}_gray") ?: getGrapeStringSetting(GRAPE_KEY_GLOBAL_GRAY)
}
