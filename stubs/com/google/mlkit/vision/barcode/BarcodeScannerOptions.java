// Stand-in for ML Kit's BarcodeScannerOptions, which no registry serves.
package com.google.mlkit.vision.barcode;

/** Which formats a scanner reads, as ML Kit's format flags (0 = all, 256 = QR, 1 = CODE_128, ...). */
public class BarcodeScannerOptions {
    public final int formats;

    BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    /** The builder. */
    public static class Builder {
        private int formats = 0;

        public Builder setBarcodeFormats(int format, int... more) {
            formats = format;
            for (int f : more) {
                formats |= f;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
