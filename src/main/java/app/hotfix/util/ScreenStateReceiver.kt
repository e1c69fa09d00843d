/*
 * Combines screen on/off broadcasts with counts of started and stopped activities to report
 * whether the app is visible on a lit screen. Lifecycle callbacks not overridden here go to a
 * reflection Proxy built on SystemUtil.proxyHandler. Each event updates one flag and then calls
 * dispatchVisibility.
 */
package app.hotfix.util

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.lang.reflect.Proxy

class ScreenStateReceiver(private val listener: (Boolean) -> Unit) : BroadcastReceiver(),
    Application.ActivityLifecycleCallbacks by Proxy.newProxyInstance(
        Application.ActivityLifecycleCallbacks::class.java.classLoader,
        arrayOf(Application.ActivityLifecycleCallbacks::class.java),
        SystemUtil.proxyHandler
    ) as Application.ActivityLifecycleCallbacks {

    /** 当前屏幕是否处于开启状态 */
    private var screenOn = true

    /** 当前应用在屏幕中是否可见*/
    private var visible = false

    /** 上次回调应用是否可见的状态值*/
    private var reported = false

    /**
     * Started minus stopped activities, never allowed below zero.
     */
    private var activityCount = 0

    /**屏幕"开启+应用可见"时回调true，屏幕"关闭或应用不可见"回调false，状态未变化时不回调*/
    private fun dispatchVisibility() {
        // screenOn starts true and reported false, so the first start reports true. After that,
        // SCREEN_OFF gives curr false and listener(false), and SCREEN_ON gives listener(true)
        // again.
        val curr = screenOn && visible
        if (curr != reported) {
            reported = curr
            listener.invoke(curr)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        activityCount++
        if (!visible && activityCount == 1) {
            visible = true
            dispatchVisibility()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activityCount > 0) {
            activityCount--
        }
        // A rotation stops and restarts the activity; skipping here avoids reporting false and
        // then true.
        if (visible && activityCount == 0 && !activity.isChangingConfigurations) {
            visible = false
            dispatchVisibility()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any action other than screen-off, including ACTION_SCREEN_ON, sets screenOn to true.
        screenOn =
            intent.action != Intent.ACTION_SCREEN_OFF //只有熄屏广播视为屏幕关闭
        dispatchVisibility()
    }
}
