/*
 * Relays three events of the WebView page to the Flutter side through the FlutterBridge singleton:
 * each resume, each back press, and any activity result that carries an intent. The remaining
 * lifecycle callbacks do nothing.
 */
package com.ixmeto.xs_webview_plugin.core

import android.content.Intent
import com.ixmeto.webview.bridge.MonitorRegistry

/**
 * 将WebView页面的生命周期事件通知Flutter端：onResume、返回键，以及带参数返回的页面结果
 */
class WebViewActivityLifecycleMonitor : MonitorRegistry.ActivityMonitor() {
    override fun onCreate() {}

    override fun onStart() {}

    override fun onResume() {
        FlutterBridge.instance().onResume()
    }

    override fun onPause() {}

    override fun onStop() {}

    override fun onDestroy() {}

    override fun onBackPressed() {
        FlutterBridge.instance().onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // With no intent there is nothing to forward, so false is returned. With an intent the
        // result counts as handled, whatever the request or result code.
        intent ?: return false
        // When the extra is absent, null is passed on.
        FlutterBridge.instance().onFlutterPageBack(intent.getStringExtra("key_finish_with_params"))
        return true
    }
}
