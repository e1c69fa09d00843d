// Stand-in for the camera-scan library's CameraConfig (obfuscated g.j.a.a.a.q.b), which no registry serves.
package g.j.a.a.a.q;

import android.content.Context;

/** The camera's settings (the back camera, default resolution): nothing to choose on the stand-in camera. */
public class b {
    public b(Context context) {
    }
}
