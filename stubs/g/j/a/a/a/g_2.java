// Stand-in for the camera-scan library's BaseCameraScan (obfuscated g.j.a.a.a.g_2), which no registry serves.
package g.j.a.a.a;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera. There is no camera device: what it sees is the image a run supplies with
 * {@link #see(Bitmap)}. Each started camera shows it in its preview and, while analysing, hands each
 * image that comes after its start once to its analyzer as one frame.
 */
public class g_2<T> extends j_2<T> {
    private static Bitmap scene;
    private static final List<g_2<?>> started = new ArrayList<>();

    private final Activity activity;
    private final PreviewView previewView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private g.j.a.a.a.p.a<T> analyzer;
    private a<T> callback;
    private boolean vibrate;
    private boolean torch;
    private boolean analyze = true;
    private Bitmap analysed;

    public g_2(Activity activity, LifecycleOwner owner, PreviewView previewView) {
        this.activity = activity;
        this.previewView = previewView;
    }

    /** Puts an image in front of the camera(s); null takes it away. */
    public static void see(Bitmap image) {
        scene = image;
        for (g_2<?> camera : new ArrayList<>(started)) {
            camera.next();
        }
    }

    @Override
    public void c(boolean beep) {
    }

    @Override
    public void d(boolean vibrate) {
        this.vibrate = vibrate;
    }

    @Override
    public void a(a<T> callback) {
        this.callback = callback;
    }

    @Override
    public void a(g.j.a.a.a.p.a<T> analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public void a(g.j.a.a.a.q.b config) {
    }

    @Override
    public void a(boolean torch) {
        this.torch = torch;
    }

    @Override
    public void b(boolean analyze) {
        this.analyze = analyze;
        next();
    }

    @Override
    public void a() {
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
            analyzer.a(frame, new g.j.a.a.a.p.a.a_2<T>() {
                @Override
                public void onSuccess(T result) {
                    if (vibrate) {
                        ((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).vibrate(150);
                    }
                    if (callback != null) {
                        callback.a(new f_2<>(frame, result));
                    }
                }

                @Override
                public void a() {
                    if (callback != null) {
                        callback.b();
                    }
                }
            });
        });
    }
}
