// Stand-in for the ML Kit camera-scan library's BarcodeCameraScanActivity (obfuscated c), which no registry serves.
package com.king.mlkit.vision.barcode;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;

import java.util.List;

import g.f.g.b.a.a;
import g.j.a.a.a.f_2;
import g.j.a.a.a.g_2;
import g.j.a.a.a.j_2;

/**
 * A scan screen: shows the layout h(), whose PreviewView has the id previewView, sets up the camera
 * with the analyzer f() and starts it; results come to a(...), empty frames to b().
 */
public abstract class c extends AppCompatActivity {
    private j_2<List<a>> cameraScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(h());
        k();
    }

    /** The layout. */
    public abstract int h();

    /** initUI: sets up the camera and starts it. */
    public void k() {
        j();
        cameraScan.a();
    }

    /** initCameraScan. */
    public void j() {
        PreviewView previewView = findViewById(R.id.previewView);
        cameraScan = new g_2<>(this, this, previewView);
        cameraScan.a(f());
        cameraScan.a(new j_2.a<List<a>>() {
            @Override
            public void a(f_2<List<a>> result) {
                c.this.a(result);
            }

            @Override
            public void b() {
                c.this.b();
            }
        });
    }

    /** A frame's codes. */
    public abstract void a(f_2<List<a>> result);

    /** A frame without codes. */
    public void b() {
    }

    /** The analyzer: all formats. */
    public g.j.a.a.a.p.a<List<a>> f() {
        return new com.king.mlkit.vision.barcode.g.c(new g.f.g.b.a.c.a().a());
    }

    public j_2<List<a>> g() {
        return cameraScan;
    }

    @Override
    protected void onDestroy() {
        if (cameraScan != null) {
            cameraScan.release();
        }
        super.onDestroy();
    }
}
