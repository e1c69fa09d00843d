// Stand-in for the camera-scan library's CameraScan, which no registry serves.
package com.king.mlkit.vision.camera;

import com.king.mlkit.vision.camera.analyze.Analyzer;
import com.king.mlkit.vision.camera.config.CameraConfig;

/** A camera that shows a preview and hands each frame to an analyzer. */
public abstract class CameraScan<T> {
    /** Beep on a result. */
    public abstract void setPlayBeep(boolean beep);

    /** Vibrate on a result. */
    public abstract void setVibrate(boolean vibrate);

    public abstract void setOnScanResultCallback(OnScanResultCallback<T> callback);

    public abstract void setAnalyzer(Analyzer<T> analyzer);

    public abstract void setCameraConfig(CameraConfig config);

    /** Torch on or off. */
    public abstract void enableTorch(boolean torch);

    /** Analyse frames or not. */
    public abstract void setAnalyzeImage(boolean analyze);

    /** Starts the camera. */
    public abstract void startCamera();

    public abstract void release();

    public interface OnScanResultCallback<T> {
        void onScanResultCallback(AnalyzeResult<T> result);

        /** Called when a frame held nothing. */
        default void onScanResultFailure() {
        }
    }
}
