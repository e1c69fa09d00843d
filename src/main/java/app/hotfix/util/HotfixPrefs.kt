/*
 * Stores hotfix state (SO MD5, patch path, patch version, uuid, upgrade-report flag, app last
 * update time and an env flag) as key/value pairs in one private SharedPreferences file,
 * "xs_hotfix". Each typed getter/setter pair passes a fixed key to a generic helper. The helper
 * opens the file on every call and writes with apply(), so a later read in the same process sees
 * the new value before it reaches disk. reset clears the patch fields, using
 * HotFixStarter.flutterApp as the context.
 */
package app.hotfix.util

import android.content.Context
import com.ixmeto.flutter.hotfix.internal.HotFixStarter

object HotfixPrefs {

    //SO文件的MD5值
    fun getSoMd5(context: Context): String? {
        // String reads default to an empty string, so a key that was never set and one cleared by
        // reset both return "".
        return getString(context, "_key_hotfix_so_md5", "")
    }

    fun setSoMd5(
        context: Context,
        md5: String
    ) {
        putString(context, "_key_hotfix_so_md5", md5)
    }

    //补丁包的路径
    fun getPatchPath(context: Context): String? {
        return getString(context, "_key_hotfix_patch_path", "")
    }

    fun setPatchPath(
        context: Context,
        path: String
    ) {
        putString(context, "_key_hotfix_patch_path", path)
    }

    //补丁版本号
    fun getPatchVersion(context: Context): String? {
        return getString(context, "_key_hotfix_patch_version", "")
    }

    fun setPatchVersion(
        context: Context,
        version: String
    ) {
        putString(context, "_key_hotfix_patch_version", version)
    }

    //应用最后更新的时间
    fun getLastUpdateTime(context: Context): Long {
        // 0L is returned until a time has been stored.
        return getLong(context, "_key_app_last_update_time", 0L)
    }

    fun setLastUpdateTime(context: Context, value: Long) {
        putLong(context, "_key_app_last_update_time", value)
    }

    fun getUuid(context: Context): String? {
        return getString(context, "_key_hotfix_uuid", "")
    }

    fun setUuid(
        context: Context,
        uuid: String
    ) {
        putString(context, "_key_hotfix_uuid", uuid)
    }

    //是否需要上报补丁升级
    fun getReportUpgradeFlag(context: Context): Boolean {
        return getBoolean(context, "_key_hotfix_report_upgrade_flag", false)
    }

    fun setReportUpgradeFlag(
        context: Context,
        value: Boolean
    ) {
        putBoolean(context, "_key_hotfix_report_upgrade_flag", value)
    }

    fun getEnv(
        context: Context
    ): Boolean {
        // Unlike the other flags, this one reads true when it has never been set.
        return getBoolean(context, "_key_hotfix_env", true)
    }

    fun setEnv(
        context: Context,
        value: Boolean
    ) {
        putBoolean(context, "_key_hotfix_env", value)
    }

    /**
     * 重置补丁信息
     *
     * @param resetVersion 为 true 时同时重置版本号
     */
    fun reset(resetVersion: Boolean = true) {
        // Writes through HotFixStarter.flutterApp rather than a caller's context; uuid, env and
        // last update time are left as they are.
        setPatchPath(HotFixStarter.flutterApp, "")
        setSoMd5(HotFixStarter.flutterApp, "")
        setReportUpgradeFlag(HotFixStarter.flutterApp, false)
        // With resetVersion false the version survives: reset(false) clears path, MD5 and report
        // flag, but getPatchVersion still returns the old value.
        if (resetVersion) {
            setPatchVersion(HotFixStarter.flutterApp, "")
        }
    }

    @JvmStatic
    fun putBoolean(
        context: Context?,
        key: String,
        value: Boolean
    ) {
        // A null context makes each write a no-op and each read return its default, so no
        // exception reaches the caller.
        if (context == null) {
            return
        }
        // Every helper repeats this file name and mode; they must all match, or values end up
        // split across different preference files.
        val sp = context.getSharedPreferences("xs_hotfix", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean(key, value)
        // apply() queues the disk write without blocking the caller; the in-memory value changes
        // at once.
        editor.apply()
    }

    @JvmStatic
    private fun putString(
        context: Context?,
        key: String,
        value: String?
    ) {
        if (context == null) {
            return
        }
        val sp = context.getSharedPreferences("xs_hotfix", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString(key, value)
        editor.apply()
    }

    @JvmStatic
    private fun putLong(context: Context?, key: String, value: Long) {
        if (context == null) {
            return
        }
        val sp = context.getSharedPreferences("xs_hotfix", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putLong(key, value)
        editor.apply()
    }

    @JvmStatic
    fun getBoolean(
        context: Context?,
        key: String,
        defValue: Boolean
    ): Boolean {
        if (context == null) {
            return defValue
        }
        val sp = context.getSharedPreferences("xs_hotfix", Context.MODE_PRIVATE)
        return sp.getBoolean(key, defValue)
    }

    @JvmStatic
    fun getLong(context: Context?, key: String, defValue: Long): Long {
        if (context == null) {
            return defValue
        }
        val sp = context.getSharedPreferences("xs_hotfix", Context.MODE_PRIVATE)
        return sp.getLong(key, defValue)
    }

    @JvmStatic
    private fun getString(
        context: Context?,
        key: String,
        defValue: String?
    ): String? {
        if (context == null) {
            return defValue
        }
        val sp = context.getSharedPreferences("xs_hotfix", Context.MODE_PRIVATE)
        return sp.getString(key, defValue)
    }
}
