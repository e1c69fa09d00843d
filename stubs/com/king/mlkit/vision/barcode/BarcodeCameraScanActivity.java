// Stand-in for the ML Kit camera-scan library's BarcodeCameraScanActivity, which no registry serves.
package com.king.mlkit.vision.barcode;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;

import java.util.List;

import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.king.mlkit.vision.barcode.analyze.BarcodeScanningAnalyzer;
import com.king.mlkit.vision.camera.AnalyzeResult;
import com.king.mlkit.vision.camera.BaseCameraScan;
import com.king.mlkit.vision.camera.CameraScan;
import com.king.mlkit.vision.camera.analyze.Analyzer;

/**
 * A scan screen: shows the layout getLayoutId(), whose PreviewView has the id previewView, sets up the
 * camera with the analyzer createAnalyzer() and starts it; results come to onScanResultCallback(...),
 * empty frames to onScanResultFailure().
 */
public abstract class BarcodeCameraScanActivity extends AppCompatActivity {
    private CameraScan<List<Barcode>> cameraScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initUI();
    }

    /** The layout. */
    public abstract int getLayoutId();

    /** Sets up the camera and starts it. */
    public void initUI() {
        initCameraScan();
        cameraScan.startCamera();
    }

    public void initCameraScan() {
        PreviewView previewView = findViewById(R.id.previewView);
        cameraScan = new BaseCameraScan<>(this, this, previewView);
        cameraScan.setAnalyzer(createAnalyzer());
        cameraScan.setOnScanResultCallback(new CameraScan.OnScanResultCallback<List<Barcode>>() {
            @Override
            public void onScanResultCallback(AnalyzeResult<List<Barcode>> result) {
                BarcodeCameraScanActivity.this.onScanResultCallback(result);
            }

            @Override
            public void onScanResultFailure() {
                BarcodeCameraScanActivity.this.onScanResultFailure();
            }
        });
    }

    /** A frame's codes. */
    public abstract void onScanResultCallback(AnalyzeResult<List<Barcode>> result);

    /** A frame without codes. */
    public void onScanResultFailure() {
    }

    /** The analyzer: all formats. */
    public Analyzer<List<Barcode>> createAnalyzer() {
        return new BarcodeScanningAnalyzer(new BarcodeScannerOptions.Builder().build());
    }

    public CameraScan<List<Barcode>> getCameraScan() {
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
