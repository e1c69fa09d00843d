// Stand-in for the camera-scan library's BaseCameraScan, which no registry serves.
package com.king.mlkit.vision.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import com.king.mlkit.vision.camera.analyze.Analyzer;
import com.king.mlkit.vision.camera.config.CameraConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera. There is no camera device: what it sees is the image a run supplies with
 * {@link #see(Bitmap)}. Each started camera shows it in its preview and, while analysing, hands each
 * image that comes after its start once to its analyzer as one frame.
 */
public class BaseCameraScan<T> extends CameraScan<T> {
    private static Bitmap scene;
    private static final List<BaseCameraScan<?>> started = new ArrayList<>();

    private final Activity activity;
    private final PreviewView previewView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Analyzer<T> analyzer;
    private OnScanResultCallback<T> callback;
    private boolean vibrate;
    private boolean torch;
    private boolean analyze = true;
    private Bitmap analysed;

    public BaseCameraScan(Activity activity, LifecycleOwner owner, PreviewView previewView) {
        this.activity = activity;
        this.previewView = previewView;
    }

    /** Puts an image in front of the camera(s); null takes it away. */
    public static void see(Bitmap image) {
        scene = image;
        for (BaseCameraScan<?> camera : new ArrayList<>(started)) {
            camera.next();
        }
    }

    /**
     * Ignored: no sound plays on a result, unlike the library, whose beep manager plays one.
     */
    @Override
    public void setPlayBeep(boolean beep) {
    }

    @Override
    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    @Override
    public void setOnScanResultCallback(OnScanResultCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void setAnalyzer(Analyzer<T> analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * Ignored: the config picks nothing here, where the library applies it when it binds the
     * camera.
     */
    @Override
    public void setCameraConfig(CameraConfig config) {
    }

    @Override
    public void enableTorch(boolean torch) {
        // Only stores the flag, which nothing reads; the library turns the camera's torch on or
        // off through CameraX.
        this.torch = torch;
    }

    @Override
    public void setAnalyzeImage(boolean analyze) {
        this.analyze = analyze;
        next();
    }

    @Override
    public void startCamera() {
        if (!started.contains(this)) {
            started.add(this);
        }
        analysed = scene;
        next();
    }

    @Override
    public void release() {
        started.remove(this);
    }

    private void next() {
        handler.post(() -> {
            Bitmap frame = scene;
            if (!started.contains(this)) {
                return;
            }
            previewView.setFrame(frame);
            if (frame == null || frame == analysed || !analyze || analyzer == null) {
                return;
            }
            analysed = frame;
            analyzer.analyze(frame, new Analyzer.OnAnalyzeListener<T>() {
                @Override
                public void onSuccess(T result) {
                    if (vibrate) {
                        ((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).vibrate(150);
                    }
                    if (callback != null) {
                        callback.onScanResultCallback(new AnalyzeResult<>(frame, result));
                    }
                }

                @Override
                public void onFailure() {
                    if (callback != null) {
                        callback.onScanResultFailure();
                    }
                }
            });
        });
    }
}
