// Stand-in for the camera-scan library's Analyzer, which no registry serves.
package com.king.mlkit.vision.camera.analyze;

import android.graphics.Bitmap;

/** Analyses one camera frame and reports to the listener. */
public interface Analyzer<T> {
    void analyze(Bitmap frame, OnAnalyzeListener<T> listener);

    /** onSuccess with what was found, onFailure() when nothing was. */
    interface OnAnalyzeListener<T> {
        void onSuccess(T result);

        void onFailure();
    }
}
