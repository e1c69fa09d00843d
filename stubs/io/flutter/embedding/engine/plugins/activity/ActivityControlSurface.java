// Stand-in for the Flutter engine (io.flutter.*), which no registry serves: only the members the project calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

/** How the host activity tells the engine's plugins of itself and of its results. */
public interface ActivityControlSurface {
    /**
     * Only the activity is taken; Flutter's surface also takes the activity's Lifecycle.
     */
    void attachToActivity(Activity activity);

    void detachFromActivity();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
