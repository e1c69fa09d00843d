/*
 * Launcher activity that adds the app's Flutter plugins to its engine and lets the hot-fix
 * initializer adjust the shell arguments before the engine starts. Plugins are added in the order
 * listed, and the shell-argument hook adds to the default arguments rather than replacing them.
 */
package app.main

import app.push.icon.XsUpgradePlugin
import app.push.plugin.PushPlugin
import app.torrelix.TorreLixPlugin
import app.welroro.MapViewPlugin
import com.ixmeto.xs_webview_plugin.XsWebviewPlugin
import evvirex.scan.plugin.EvvirexScanPlugin
import hotfix.HotfixInitializer
import hotfix.channel.XsHotfixPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import xs.printer.GprinterPlugin

/**
 * The launcher: a FlutterActivity whose engine gets every Flutter plugin of the app.
 */
class MainActivity : FlutterActivity() {

    /**
     * Runs for each engine this activity configures, so each engine gets fresh plugin instances
     * instead of shared ones.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(TorreLixPlugin())
        flutterEngine.plugins.add(GprinterPlugin())
        flutterEngine.plugins.add(MapViewPlugin())
        flutterEngine.plugins.add(XsHotfixPlugin())
        flutterEngine.plugins.add(XsUpgradePlugin())
        flutterEngine.plugins.add(PushPlugin())
        flutterEngine.plugins.add(EvvirexScanPlugin())
        flutterEngine.plugins.add(XsWebviewPlugin())
    }

    /** The engine starts with the installed hot-fix patch, if any. */
    override fun getFlutterShellArgs(): FlutterShellArgs =
        super.getFlutterShellArgs().also { HotfixInitializer.initShellArgs(it) }
}
