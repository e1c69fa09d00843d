// Stand-in bridge: obfuscated ZXing name for the served com.google.zxing:core (QRCodeWriter).
package g.f.i.e;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public class a {
    private final QRCodeWriter writer = new QRCodeWriter();

    /** QRCodeWriter.encode, with the wrapped hint keys. */
    public g.f.i.d.b a(String contents, BarcodeFormat format, int width, int height, Map<g.f.i.b, ?> hints) throws g.f.i.c {
        Map<EncodeHintType, Object> h = new EnumMap<>(EncodeHintType.class);
        if (hints != null) {
            for (Map.Entry<g.f.i.b, ?> e : hints.entrySet()) {
                h.put(e.getKey().type, e.getValue());
            }
        }
        try {
            return new g.f.i.d.b(writer.encode(contents, format, width, height, h));
        } catch (WriterException e) {
            throw new g.f.i.c(e);
        }
    }
}
