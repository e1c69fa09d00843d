// Stand-in for ML Kit's Barcode (obfuscated g.f.g.b.a.a), which no registry serves: a decoded code.
package g.f.g.b.a;

import android.graphics.Rect;

public class a {
    private final Rect boundingBox;
    private final String rawValue;

    public a(Rect boundingBox, String rawValue) {
        this.boundingBox = boundingBox;
        this.rawValue = rawValue;
    }

    /** The code's bounding box in the frame's pixels. */
    public Rect a() {
        return boundingBox;
    }

    /** The decoded text. */
    public String b() {
        return rawValue;
    }
}
