// Stand-in for the camera-scan library's CameraScan (obfuscated g.j.a.a.a.j_2), which no registry serves.
package g.j.a.a.a;

/** A camera that shows a preview and hands each frame to an analyzer. */
public abstract class j_2<T> {
    /** Beep on a result. */
    public abstract void c(boolean beep);

    /** Vibrate on a result. */
    public abstract void d(boolean vibrate);

    public abstract void a(a<T> callback);

    public abstract void a(g.j.a.a.a.p.a<T> analyzer);

    public abstract void a(g.j.a.a.a.q.b config);

    /** Torch on or off. */
    public abstract void a(boolean torch);

    /** Analyse frames or not. */
    public abstract void b(boolean analyze);

    /** Starts the camera. */
    public abstract void a();

    public abstract void release();

    /** OnScanResultCallback. */
    public interface a<T> {
        void a(f_2<T> result);

        /** Called when a frame held nothing. */
        default void b() {
        }
    }
}
