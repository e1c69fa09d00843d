// Stand-in for ML Kit's BarcodeScannerOptions (obfuscated g.f.g.b.a.c), which no registry serves.
package g.f.g.b.a;

/** Which formats a scanner reads, as ML Kit's format flags (0 = all, 256 = QR, 1 = CODE_128, ...). */
public class c {
    public final int formats;

    c(int formats) {
        this.formats = formats;
    }

    /** The builder. */
    public static class a {
        private int formats = 0;

        /** setBarcodeFormats. */
        public a a(int format, int... more) {
            formats = format;
            for (int f : more) {
                formats |= f;
            }
            return this;
        }

        /** build. */
        public c a() {
            return new c(formats);
        }
    }
}
