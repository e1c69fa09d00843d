/*
 * On process start, the utility library is initialized first and the hot-fix setup runs after it,
 * both with this application instance.
 */
package app.main

import com.blankj.utilcode.util.Utils
import hotfix.HotfixInitializer
import io.flutter.app.FlutterApplication

/**
 * The app's Application: a FlutterApplication, as HotfixInitializer.initApp expects.
 */
open class App : FlutterApplication() {

    override fun onCreate() {
        super.onCreate()
        // utilcodex (AppUtils, NetworkUtils, BrightnessUtils) works on the application it is given.
        Utils.init(this)
        HotfixInitializer.initApp(this)
    }
}
