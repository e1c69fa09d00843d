package app.main

import app.torrelix.TorreLixPlugin
import com.ixmeto.xs_webview_plugin.XsWebviewPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The launcher: a FlutterActivity whose engine gets every Flutter plugin of the app.
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(TorreLixPlugin())
        flutterEngine.plugins.add(XsWebviewPlugin())
    }
}
