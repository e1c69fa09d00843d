// Stand-in bridge: obfuscated ZXing name for the served com.google.zxing:core (ErrorCorrectionLevel).
package g.f.i.e.b;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public final class a {
    public static final ErrorCorrectionLevel H = ErrorCorrectionLevel.H;

    private a() {
    }
}
