// Stand-in for the Flutter engine (io.flutter.*), which no registry serves: only the members the project calls.
package io.flutter.plugin.platform;

import android.view.View;

/** A native view embedded in the Flutter UI. */
public interface PlatformView {
    View getView();

    void dispose();
}
