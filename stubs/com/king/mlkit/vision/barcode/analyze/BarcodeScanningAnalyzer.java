// Stand-in for the ML Kit camera-scan library's BarcodeScanningAnalyzer, which no registry serves.
package com.king.mlkit.vision.barcode.analyze;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.king.mlkit.vision.barcode.BarcodeDecoder;
import com.king.mlkit.vision.camera.analyze.Analyzer;

import java.util.List;

/** Finds the codes of the option's formats in each frame. */
public class BarcodeScanningAnalyzer implements Analyzer<List<Barcode>> {
    private final int formats;

    public BarcodeScanningAnalyzer(BarcodeScannerOptions options) {
        this.formats = options.formats;
    }

    @Override
    public void analyze(Bitmap frame, OnAnalyzeListener<List<Barcode>> listener) {
        BarcodeDecoder.process(frame, listener, formats);
    }
}
