// Stand-in bridge: obfuscated ZXing name for the served com.google.zxing:core (BitMatrix).
package g.f.i.d;

import com.google.zxing.common.BitMatrix;

public final class b {
    private final BitMatrix matrix;

    public b(BitMatrix matrix) {
        this.matrix = matrix;
    }

    /** BitMatrix.get: whether the module at (x, y) is set. */
    public boolean a(int x, int y) {
        return matrix.get(x, y);
    }
}
