// Stand-in for the ML Kit camera-scan library's BarcodeScanningAnalyzer (obfuscated g.c), which no registry serves.
package com.king.mlkit.vision.barcode.g;

import android.graphics.Bitmap;

import com.king.mlkit.vision.barcode.d_2;

import java.util.List;

import g.f.g.b.a.a;
import g.j.a.a.a.p.a.a_2;

/** Finds the codes of the option's formats in each frame. */
public class c implements g.j.a.a.a.p.a<List<a>> {
    private final int formats;

    public c(g.f.g.b.a.c options) {
        this.formats = options.formats;
    }

    @Override
    public void a(Bitmap frame, a_2<List<a>> listener) {
        d_2.a(frame, listener, formats);
    }
}
