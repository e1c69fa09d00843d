/*
 * Reads the running app's own label, version code, version name and process name from system
 * services, looking each up fresh from the given Context on every call. The package lookups return
 * an empty string or zero if the package cannot be found.
 */
package app.info

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object PackageInfoHelper {


    @JvmStatic
    fun getAppName(context: Context): String {
        val packageManager = context.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            return packageInfo.applicationInfo.loadLabel(packageManager).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            return ""
        }

    }

    @JvmStatic
    fun getVersionCode(context: Context): Long {
        val packageManager = context.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            // From API 28 longVersionCode holds the full 64-bit code; older levels only have the
            // int versionCode, which is widened here.
            return if (Build.VERSION.SDK_INT >= 28)
                packageInfo.longVersionCode
            else
                packageInfo.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            return 0
        }

    }

    @JvmStatic
    fun getVersionName(context: Context): String {
        val packageManager = context.packageManager

        try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            return packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            return ""
        }

    }


    fun getCurrentProcessName(context: Context): String {
        val pid = android.os.Process.myPid()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (appProcessInfo in am.runningAppProcesses) {
            if (appProcessInfo.pid == pid) {
                return appProcessInfo.processName
            }
        }
        return ""
    }
}
