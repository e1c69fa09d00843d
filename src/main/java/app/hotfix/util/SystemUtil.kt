/*
 * Groups Android helpers for the patch code: detecting the main process, reading manifest
 * metadata, adding a patch package to the AssetManager, and scheduling or cancelling a service
 * Intent with AlarmManager. On older Android versions the process name lookup is cached, and a
 * lazily built main-thread Handler is shared for posting work.
 */
package app.hotfix.util

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import androidx.core.app.AlarmManagerCompat
import java.lang.reflect.InvocationHandler

object SystemUtil {

    val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private var cachedProcessName: String? = null

    fun isMainProcess(context: Context): Boolean {
        // The manifest process name, or the package name if that is empty, is compared with this
        // process's name. A null name becomes empty, so it never matches.
        val packageName = context.applicationInfo?.processName.takeIf {
            !TextUtils.isEmpty(it)
        } ?: context.packageName

        var processName = getProcessName(context)
        processName = if (TextUtils.isEmpty(processName)) "" else processName

        return packageName == processName
    }

    fun getProcessName(context: Context): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            // Setting the cache to empty first means a failed lookup returns empty rather than
            // null. Because empty still counts as unset, the lookup is retried on the next call.
            if (TextUtils.isEmpty(cachedProcessName)) {
                cachedProcessName = ""
                try {
                    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val processes = activityManager.runningAppProcesses
                    val iterator = processes?.iterator() ?: return cachedProcessName
                    while (iterator.hasNext()) {
                        val next = iterator.next()
                        // Matching the current pid picks this process's entry out of all running
                        // app processes.
                        if (next != null && next.pid == Process.myPid()) {
                            if (!TextUtils.isEmpty(next.processName)) {
                                cachedProcessName = next.processName
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            cachedProcessName
        }
    }

    /**
     * Returns null when the package is not found. GET_META_DATA loads the manifest meta-data
     * bundle into the result.
     */
    fun getAppInfo(applicationContext: Context): ApplicationInfo? {
        return try {
            applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    val proxyHandler = InvocationHandler { _, _, _ ->

    }

    fun addPatchAssetPath(context:Context,tarPath: String) {
        val assetManager = context.assets
        try {
            // addAssetPath is found and called by reflection on the AssetManager's runtime class,
            // and the int it returns is logged.
            val addAssetPath = assetManager.javaClass.getMethod("addAssetPath", String::class.java)
            addAssetPath.isAccessible = true
            val result = addAssetPath.invoke(assetManager, tarPath) as Int
            //检查
            Logger.logWarn("addAssetPath","addAssetPath result=$result",result==0)
            // These listings of the root and the nested flutter_assets folders only log entries,
            // so the added package's contents can be checked in the log.
            var list = assetManager.list("")
            list?.forEach {
                Logger.logDebug("addAssetPath",".=$it")
            }
            list = assetManager.list("flutter_assets")
            list?.forEach {
                Logger.logDebug("addAssetPath","flutter_assets=$it")
            }
            list = assetManager.list("flutter_assets/assets")
            list?.forEach {
                Logger.logDebug("addAssetPath","assets=$it")
            }
            list = assetManager.list("flutter_assets/assets/images")
            list?.forEach {
                Logger.logDebug("addAssetPath","images=$it")
            }
        } catch (e: Exception) {
            Logger.logError("addAssetPath", "addAssetPath() -> e=${e.message}",true)
        }
    }
    /**
     * Fires interval milliseconds from now on the elapsed-realtime clock and wakes the device.
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for an equal Intent.
     */
    fun scheduleIntent(context: Context,interval:Long,intent: Intent){
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        AlarmManagerCompat.setAndAllowWhileIdle(
            alarmManager,
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + interval,
            PendingIntent.getService(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT)
        )
    }
    /**
     * Rebuilding the PendingIntent with the same request code and an equal Intent matches the
     * scheduled alarm, so cancel removes it.
     */
    fun cancelIntent(context: Context,intent: Intent){
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(
            PendingIntent.getService(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT)
        )
    }
}
