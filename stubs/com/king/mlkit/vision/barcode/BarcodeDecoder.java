// Stand-in for the ML Kit camera-scan library's BarcodeDecoder, which no registry serves: decodes with the served ZXing core.
package com.king.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.google.mlkit.vision.barcode.Barcode;
import com.king.mlkit.vision.camera.analyze.Analyzer.OnAnalyzeListener;

public final class BarcodeDecoder {
    /** ML Kit's format flags, bit i standing for FORMATS[i]. */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private BarcodeDecoder() {
    }

    /** Decodes the codes of the given formats (0 = all) in a still image. */
    public static void process(Bitmap bitmap, OnAnalyzeListener<List<Barcode>> callback, int format) {
        // Unlike ML Kit, whose detector reports through a Task once detection finishes, this stub
        // decodes at once and calls the listener before process returns, on the caller's thread.
        List<Barcode> found = decode(bitmap, format);
        if (found.isEmpty()) {
            callback.onFailure();
        } else {
            callback.onSuccess(found);
        }
    }

    static List<Barcode> decode(Bitmap bitmap, int format) {
        List<Barcode> found = new ArrayList<>();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (format != 0) {
            List<BarcodeFormat> formats = new ArrayList<>();
            for (int i = 0; i < FORMATS.length; i++) {
                if ((format & (1 << i)) != 0) {
                    formats.add(FORMATS[i]);
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        try {
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints)) {
                found.add(new Barcode(box(r.getResultPoints(), w, h), r.getText()));
            }
        } catch (NotFoundException e) {
            // nothing in the image
        }
        return found;
    }

    /** The box around the result points, widened by a quarter of its size (finder centres lie inside a QR code). */
    private static Rect box(ResultPoint[] points, int w, int h) {
        if (points == null || points.length == 0) {
            return null;
        }
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -1, b = -1;
        for (ResultPoint p : points) {
            if (p == null) continue;
            l = Math.min(l, p.getX());
            t = Math.min(t, p.getY());
            r = Math.max(r, p.getX());
            b = Math.max(b, p.getY());
        }
        float pad = Math.max(r - l, b - t) / 4;
        return new Rect(Math.max(0, (int) (l - pad)), Math.max(0, (int) (t - pad)),
                Math.min(w, (int) (r + pad)), Math.min(h, (int) (b + pad)));
    }
}
