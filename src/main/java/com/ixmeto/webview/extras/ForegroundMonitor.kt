/*
 * Tracks whether the app has any started activity and reports switches between foreground and
 * background to a single listener. register stores the listener and subscribes to the
 * application's activity callbacks. Only the started and stopped callbacks change the counter; the
 * other callbacks do nothing.
 */
package com.ixmeto.webview.extras

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts started activities: the app comes to the foreground when the count goes from 0 to 1 (not
 * at the first launch) and goes to the background when it drops to 0.
 */
class ForegroundMonitor : Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities started but not yet stopped.
     */
    private var started = 0
    /**
     * Set at the first step from 0 to 1, so the launch itself is not reported as a foreground
     * switch.
     */
    private var launched = false
    private var listener: ForegroundListener? = null

    interface ForegroundListener {
        fun onForeground(act: Activity)
        fun onBackground(act: Activity)
    }

    fun register(app: Application, listener: ForegroundListener) {
        // A second call replaces the listener.
        this.listener = listener
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        started++
        if (started == 1) {
            // For example, at launch the count goes from 0 to 1 with no callback, leaving the app
            // goes from 1 to 0 with onBackground, and returning goes from 0 to 1 with
            // onForeground. Moving between activities keeps the count above 0, because the new one
            // starts before the old one stops.
            if (launched) listener?.onForeground(activity)
            launched = true
        }
    }

    override fun onActivityStopped(activity: Activity) {
        started--
        if (started == 0) listener?.onBackground(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
