// Stand-in for ML Kit's Barcode, which no registry serves: a decoded code.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

public class Barcode {
    /** Format flags, as BarcodeScannerOptions and BarcodeDecoder take them (0 = all). */
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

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
