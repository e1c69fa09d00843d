// Stand-in for the camera-scan library's AnalyzeResult, which no registry serves.
package com.king.mlkit.vision.camera;

import android.graphics.Bitmap;

public class AnalyzeResult<T> {
    private final Bitmap bitmap;
    private final T result;

    public AnalyzeResult(Bitmap bitmap, T result) {
        this.bitmap = bitmap;
        this.result = result;
    }

    /** The analysed frame. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** What the analyzer found in it. */
    public T getResult() {
        return result;
    }
}
