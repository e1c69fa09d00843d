/*
 * Keeps shared registries of open activities, Flutter host activities and JS bridge monitors,
 * reached through the lazily created singleton from get(). The registries live in the companion
 * object, so every instance reads and writes the same lists. addActivity and removeActivity
 * maintain the general stack, and topActivity and finishAll read it. attachFlutterActivity and
 * detachFlutterActivity maintain a separate Flutter host stack. Bridge monitors are keyed by id.
 * Both detach methods refuse to shrink their collection below one entry.
 */
package com.ixmeto.xs_webview_plugin.core

import android.app.Activity
import com.ixmeto.webview.bridge.MonitorRegistry
import io.flutter.embedding.android.FlutterActivity
import app.info.XsLogger
import kotlin.LazyThreadSafetyMode

class FlutterLifeCycle {

    /**
     * Duplicates are ignored, so each activity appears once, and the most recently added one is
     * the last entry that topActivity returns.
     */
    fun addActivity(activity: Activity) {
        if (!activityList.contains(activity)) activityList.add(activity)
    }

    fun attachBridgeMonitor(id: String) {
        XsLogger.logDebug("FlutterLifeCycle#constructBridgeMonitor")
        // Any monitor already stored under the same id is replaced by a fresh
        // SimpleJsBridgeMonitor.
        jsBridgeMonitorList[id] = SimpleJsBridgeMonitor()
    }

    fun attachFlutterActivity(activity: Activity) {
        XsLogger.logDebug("FlutterLifeCycle#attachFlutterActivity, activity = $activity")
        if (!flutterActivityList.contains(activity)) flutterActivityList.add(activity)
    }

    fun detachBridgeMonitor(id: String) {
        // At least one monitor is always kept. For example, with only "a" registered,
        // detachBridgeMonitor("a") leaves "a" in place. An empty map also returns here.
        if (jsBridgeMonitorList.size <= 1) {
            XsLogger.logDebug("detachBridgeMonitor interrupted, size is 1")
            return
        }

        val remove = jsBridgeMonitorList.remove(id)
        XsLogger.logDebug("FlutterLifeCycle#detachBridgeMonitor, monitor = $remove")
    }

    fun detachFlutterActivity() {
        // The same floor of one entry applies. removeLast drops the most recently attached host
        // rather than a chosen one, so it matches the closing activity only when detaches run in
        // reverse attach order.
        if (flutterActivityList.size <= 1) {
            XsLogger.logDebug("detach interrupted, size is 1")
            return
        }
        val activity = flutterActivityList.removeLast()
        XsLogger.logDebug("FlutterLifeCycle#detachFlutterActivity, activity = $activity")
    }

    /**
     * Finishes every tracked activity that is not already destroyed, skipping FlutterActivity
     * subclasses when keepFlutterActivity is true. Entries are not removed from the list here.
     */
    fun finishAll(keepFlutterActivity: Boolean) {
        XsLogger.logDebug("当前activity集合size = ${activityList.size}, activityList = $activityList")
        activityList.forEach { activity ->
            val activityStr = activity.toString()
            val isFlutterActivity = activity is FlutterActivity
            XsLogger.logDebug("当前activity = $activityStr, keepFlutterActivity = $keepFlutterActivity, 是否是FlutterActivity = $isFlutterActivity")
            if (keepFlutterActivity && isFlutterActivity) {
                return@forEach
            }
            if (activity.isDestroyed) {
                return@forEach
            }
            activity.finish()
        }
    }

    /**
     * Returns the most recently attached Flutter host, or null when none is attached.
     */
    fun flutterActivity(): Activity? {
        val activity = flutterActivityList.lastOrNull()
        XsLogger.logDebug("FlutterLifeCycle#flutterActivity, index = ${flutterActivityList.lastIndex}, activity = $activity")
        return activity
    }

    /**
     * Returns null both when no monitor exists and when the id is absent.
     */
    fun getBridgeMonitor(id: String): MonitorRegistry.BridgeMonitor? {
        if (jsBridgeMonitorList.isEmpty()) {
            return null
        }
        val monitor = jsBridgeMonitorList[id]
        XsLogger.logDebug("FlutterLifeCycle#getBridgeMonitor, monitor = $monitor")
        return monitor
    }

    fun removeActivity(activity: Activity) {
        activityList.remove(activity)
    }

    fun topActivity(): Activity? {
        val activity = activityList.lastOrNull()
        XsLogger.logDebug("FlutterLifeCycle#topActivity, index = ${activityList.lastIndex}, activity = $activity")
        return activity
    }

    companion object {

        /**
         * These are companion fields, so they are shared process-wide rather than held per
         * instance.
         */
        private var flutterActivityList: MutableList<Activity> = ArrayList()
        private var activityList: MutableList<Activity> = ArrayList()
        private var jsBridgeMonitorList: MutableMap<String, MonitorRegistry.BridgeMonitor> = LinkedHashMap()

        private val INSTANCE by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FlutterLifeCycle()
        }

        fun get(): FlutterLifeCycle = INSTANCE

    }
}
