// Stand-in for the Flutter engine (io.flutter.*), which no registry serves: only the members the project calls.
package io.flutter.app;

import android.app.Application;

/** The Application base class of a Flutter app. */
public class FlutterApplication extends Application {
}
