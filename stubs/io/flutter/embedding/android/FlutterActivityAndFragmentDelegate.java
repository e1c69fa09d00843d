// Stand-in for the Flutter engine (io.flutter.*), which no registry serves: only the members the project calls.
package io.flutter.embedding.android;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

/** What a FlutterActivity hands its engine work to: engine start, plugin binding, results. */
class FlutterActivityAndFragmentDelegate {
    private final FlutterActivity host;
    private FlutterEngine flutterEngine;

    FlutterActivityAndFragmentDelegate(FlutterActivity host) {
        this.host = host;
    }

    void onAttach() {
        flutterEngine = new FlutterEngine(host, host.getFlutterShellArgs().toArray());
        host.configureFlutterEngine(flutterEngine);
        flutterEngine.getActivityControlSurface().attachToActivity(host);
    }

    View onCreateView() {
        // The result is an empty FrameLayout, whereas Flutter's delegate returns a FlutterView
        // that draws the Dart UI.
        return new FrameLayout(host);
    }

    FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        flutterEngine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void onDetach() {
        flutterEngine.getActivityControlSurface().detachFromActivity();
        flutterEngine.destroy();
    }
}
