// Stand-in for the camera-scan library's Analyzer (obfuscated g.j.a.a.a.p.a), which no registry serves.
package g.j.a.a.a.p;

import android.graphics.Bitmap;

/** Analyses one camera frame and reports to the listener. */
public interface a<T> {
    void a(Bitmap frame, a_2<T> listener);

    /** OnAnalyzeListener: onSuccess with what was found, a() when nothing was. */
    interface a_2<T> {
        void onSuccess(T result);

        void a();
    }
}
