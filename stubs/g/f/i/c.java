// Stand-in bridge: obfuscated ZXing name for the served com.google.zxing:core (WriterException).
package g.f.i;

/** Thrown when a code cannot be encoded; carries ZXing's WriterException as its cause. */
public class c extends Exception {
    public c(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
