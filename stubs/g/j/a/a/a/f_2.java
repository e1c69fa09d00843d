// Stand-in for the camera-scan library's AnalyzeResult (obfuscated g.j.a.a.a.f_2), which no registry serves.
package g.j.a.a.a;

import android.graphics.Bitmap;

public class f_2<T> {
    private final Bitmap bitmap;
    private final T result;

    public f_2(Bitmap bitmap, T result) {
        this.bitmap = bitmap;
        this.result = result;
    }

    /** The analysed frame. */
    public Bitmap a() {
        return bitmap;
    }

    /** What the analyzer found in it. */
    public T b() {
        return result;
    }
}
