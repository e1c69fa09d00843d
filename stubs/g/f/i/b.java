// Stand-in bridge: obfuscated ZXing name for the served com.google.zxing:core (EncodeHintType).
package g.f.i;

import com.google.zxing.EncodeHintType;

/** An encode hint key; wraps ZXing's EncodeHintType. */
public final class b {
    public static final b CHARACTER_SET = new b(EncodeHintType.CHARACTER_SET);
    public static final b ERROR_CORRECTION = new b(EncodeHintType.ERROR_CORRECTION);
    public static final b MARGIN = new b(EncodeHintType.MARGIN);

    public final EncodeHintType type;

    private b(EncodeHintType type) {
        this.type = type;
    }
}
