// Stand-in for the Gainscha printer SDK (com.gprinter.*, g.g.*), which no registry serves: only the members the project calls.
package g.g.b;

import android.graphics.Bitmap;

import java.util.Vector;

/** A TSC (TSPL) label: each call appends one command line; b() gives the bytes. */
public class b {
    /** Cash drawer pin. */
    public enum f_2 { F2, F5 }

    /** Print direction. */
    public enum c { FORWARD, BACKWARD }

    /** Mirror image. */
    public enum g_2 { NORMAL, MIRROR }

    /** Print speed, inches a second. */
    public enum k_2 {
        SPEED_1("1"), SPEED_1_5("1.5"), SPEED_2("2"), SPEED_3("3"), SPEED_4("4"), SPEED_5("5"), SPEED_6("6");
        final String value;

        k_2(String value) { this.value = value; }
    }

    /** Darkness 0..15. */
    public enum b_2 {
        DENSITY_0, DENSITY_1, DENSITY_2, DENSITY_3, DENSITY_4, DENSITY_5, DENSITY_6, DENSITY_7,
        DENSITY_8, DENSITY_9, DENSITY_10, DENSITY_11, DENSITY_12, DENSITY_13, DENSITY_14, DENSITY_15
    }

    /** Tear mode. */
    public enum i_2 { OFF, ON }

    /** Font: the printer's fonts 1..8 and its simplified-Chinese font. */
    public enum e_2 {
        FONT_1("1"), FONT_2("2"), FONT_3("3"), FONT_4("4"), FONT_5("5"), FONT_6("6"), FONT_7("7"), FONT_8("8"),
        SIMPLIFIED_CHINESE("TSS24.BF2");
        final String value;

        e_2(String value) { this.value = value; }
    }

    public enum j_2 {
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);
        final int value;

        j_2(int value) { this.value = value; }
    }

    /** Font multiplier. */
    public enum d_2 { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8, MUL_9, MUL_10 }

    /** Barcode symbology. */
    public enum a {
        CODE128("128"), CODE128M("128M"), EAN128("EAN128"), CODE39("39"), CODE93("93"), EAN13("EAN13"),
        EAN8("EAN8"), UPCA("UPCA"), UPCE("UPCE"), ITF14("ITF14"), CODABAR("CODA");
        final String value;

        a(String value) { this.value = value; }
    }

    /** Human-readable line under the barcode. */
    public enum h_2 { DISABLE, ENABLE }

    private final Vector<Byte> command = new Vector<>();

    private void add(byte[] bytes) {
        for (byte x : bytes) command.add(x);
    }

    /** A raw command line. */
    public void a(String line) { add((line + "\r\n").getBytes(g.g.b.a.GB)); }

    public void a(f_2 pin, int t1, int t2) { a("CASHDRAWER " + pin.ordinal() + "," + t1 + "," + t2); }

    public void a() { a("CLS"); }

    /** Gap between labels, mm. */
    public void a(int gap) { a("GAP " + gap + " mm,0 mm"); }

    /** Black line (mark) height, mm. */
    public void b(int bline) { a("BLINE " + bline + " mm,0 mm"); }

    public void a(c direction, g_2 mirror) { a("DIRECTION " + direction.ordinal() + "," + mirror.ordinal()); }

    public void b(int x, int y) { a("REFERENCE " + x + "," + y); }

    /** Label size, mm. */
    public void c(int width, int height) { a("SIZE " + width + " mm," + height + " mm"); }

    public void a(k_2 speed) { a("SPEED " + speed.value); }

    public void d(int level, int interval) { a("SOUND " + level + "," + interval); }

    /** Prints m sets of n copies. */
    public void a(int m, int n) { a("PRINT " + m + "," + n); }

    public void a(b_2 density) { a("DENSITY " + density.ordinal()); }

    public void a(i_2 tear) { a("SET TEAR " + tear.name()); }

    public void a(int x, int y, e_2 font, j_2 rotation, d_2 mulX, d_2 mulY, String text) {
        a("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + (mulX.ordinal() + 1) + ","
                + (mulY.ordinal() + 1) + ",\"" + text + "\"");
    }

    public void a(int x, int y, a type, int height, h_2 readable, j_2 rotation, String content) {
        a(x, y, type, height, readable, rotation, 2, 2, content);
    }

    public void a(int x, int y, a type, int height, h_2 readable, j_2 rotation, int narrow, int wide, String content) {
        a("BARCODE " + x + "," + y + ",\"" + type.value + "\"," + height + "," + readable.ordinal() + ","
                + rotation.value + "," + narrow + "," + wide + ",\"" + content + "\"");
    }

    /** BITMAP x,y,width bytes,height,0,data: the image scaled to width dots, a clear bit prints. */
    public void a(int x, int y, int width, Bitmap bitmap) {
        if (width > 0 && width != bitmap.getWidth()) {
            int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight(), rowBytes = (w + 7) / 8;
        add(("BITMAP " + x + "," + y + "," + rowBytes + "," + h + ",0,").getBytes(g.g.b.a.GB));
        for (int row = 0; row < h; row++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int bits = 0xFF;
                for (int i = 0; i < 8; i++) {
                    int px = xb * 8 + i;
                    if (px < w && g.g.b.a.dark(bitmap.getPixel(px, row))) bits &= ~(0x80 >> i);
                }
                command.add((byte) bits);
            }
        }
        add("\r\n".getBytes());
    }

    /** The label's bytes. */
    public Vector<Byte> b() { return command; }
}
