package app.main

import io.flutter.app.FlutterApplication

/**
 * The app's Application: a FlutterApplication, as HotfixInitializer.initApp expects.
 */
class App : FlutterApplication()
