package app.main

import app.torrelix.TorreLixPlugin
import app.welroro.MapViewPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import xs.printer.GprinterPlugin

/**
 * The launcher: a FlutterActivity whose engine gets every Flutter plugin of the app.
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(TorreLixPlugin())
        flutterEngine.plugins.add(GprinterPlugin())
        flutterEngine.plugins.add(MapViewPlugin())
    }
}
