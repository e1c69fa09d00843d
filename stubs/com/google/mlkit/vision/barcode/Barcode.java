// Stand-in for ML Kit's Barcode, which no registry serves: a decoded code.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

public class Barcode {
    private final Rect boundingBox;
    private final String rawValue;

    public Barcode(Rect boundingBox, String rawValue) {
        this.boundingBox = boundingBox;
        this.rawValue = rawValue;
    }

    /** The code's bounding box in the frame's pixels. */
    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** The decoded text. */
    public String getRawValue() {
        return rawValue;
    }
}
