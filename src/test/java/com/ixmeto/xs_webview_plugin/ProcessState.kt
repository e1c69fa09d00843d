/*
 * Resets process-wide statics by reflection: the registration flags go back to false, the listed
 * collections are emptied, the bridge monitors are cleared and LocalBroadcastManager's singleton
 * is dropped.
 */
package com.ixmeto.xs_webview_plugin

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixmeto.webview.bridge.MonitorRegistry
import com.ixmeto.xs_webview_plugin.core.FlutterLifeCycle

/**
 * Robolectric gives each test a new Application but keeps the app's statics; this clears the
 * once-per-process state that a real process would start without.
 */
object ProcessState {
    fun reset() {
        for (name in listOf("hasRegisterLocalReceiver", "hasRegisterLifecycleObserver")) {
            // setBoolean(null, …) only works because these fields are static.
            XsWebviewPlugin::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
        }
        for (name in listOf("flutterActivityList", "activityList", "jsBridgeMonitorList")) {
            val field = FlutterLifeCycle::class.java.getDeclaredField(name).apply { isAccessible = true }
            // Each field is cleared if it is a map or list, and left as it is otherwise.
            when (val value = field.get(null)) {
                is MutableMap<*, *> -> value.clear()
                is MutableList<*> -> value.clear()
            }
        }
        MonitorRegistry.instance.clearBridgeMonitors()
        // With mInstance set to null, the next getInstance builds a manager for the new
        // Application.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }
}
