/*
 * Hosts a Flutter page on its own engine and adds XsWebviewPlugin to that engine, so the page can
 * reach the plugin's channel. TransparentFakeActivity inherits this setup unchanged.
 */
package com.ixmeto.xs_webview_plugin.flutter

import com.ixmeto.xs_webview_plugin.XsWebviewPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * 新引擎的Flutter页面宿主（不透明），页面通过`xs_webview_plugin`通道调用finishWithParams/finish返回
 */
open class FakeActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(XsWebviewPlugin())
    }
}
