// Stand-in bridge: obfuscated ZXing name for the served com.google.zxing:core (BarcodeFormat).
package g.f.i;

import com.google.zxing.BarcodeFormat;

public final class a {
    public static final BarcodeFormat QR_CODE = BarcodeFormat.QR_CODE;

    private a() {
    }
}
