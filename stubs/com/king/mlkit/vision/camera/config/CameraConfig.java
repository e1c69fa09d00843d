// Stand-in for the camera-scan library's CameraConfig, which no registry serves.
package com.king.mlkit.vision.camera.config;

import android.content.Context;

/** The camera's settings (the back camera, default resolution): nothing to choose on the stand-in camera. */
public class CameraConfig {
    public CameraConfig(Context context) {
    }
}
