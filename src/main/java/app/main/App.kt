package app.main

import hotfix.HotfixInitializer
import io.flutter.app.FlutterApplication

/**
 * The app's Application: a FlutterApplication, as HotfixInitializer.initApp expects.
 */
open class App : FlutterApplication() {

    override fun onCreate() {
        super.onCreate()
        HotfixInitializer.initApp(this)
    }
}
