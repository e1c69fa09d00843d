// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;
import java.util.Vector;

/** An ESC/POS receipt: each call appends the command's bytes; getCommand() gives them all. */
public class EscCommand {
    public enum JUSTIFICATION { LEFT, CENTER, RIGHT }

    public enum HRI_POSITION { NO_PRINT, ABOVE, BELOW, ABOVE_AND_BELOW }

    /** Character width multiplier. */
    public enum WIDTH_ZOOM { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8 }

    /** Character height multiplier. */
    public enum HEIGHT_ZOOM { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8 }

    public enum ENABLE { OFF, ON }

    public enum FONT { FONTA, FONTB }

    private static final byte ESC = 0x1B, GS = 0x1D;
    static final Charset GB = Charset.forName("GB18030");
    private final Vector<Byte> command = new Vector<>();

    private void add(int... bytes) {
        for (int x : bytes) command.add((byte) x);
    }

    private void add(byte[] bytes) {
        for (byte x : bytes) command.add(x);
    }

    /** GS ( k: a QR code function of the model-2 symbol (cn 49). */
    private void qr(int fn, byte... data) {
        int len = data.length + 2;
        add(GS, '(', 'k', len & 0xFF, len >> 8, 49, fn);
        add(data);
    }

    /** ESC @: initialize the printer. */
    public void addInitializePrinter() { add(ESC, '@'); }

    /** ESC a n: justification. */
    public void addSelectJustification(JUSTIFICATION just) { add(ESC, 'a', just.ordinal()); }

    /** GS H n: where the barcode's human-readable text goes. */
    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) { add(GS, 'H', position.ordinal()); }

    /** Text in the printer's Chinese code page. */
    public void addText(String text) { add(text.getBytes(GB)); }

    /** GS ! n: character size. */
    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) { add(GS, '!', width.ordinal() << 4 | height.ordinal()); }

    /** GS w n: barcode module width. */
    public void addSetBarcodeWidth(byte width) { add(GS, 'w', width); }

    /** ESC E n: emphasized mode. */
    public void addTurnEmphasizedModeOnOrOff(ENABLE emphasized) { add(ESC, 'E', emphasized.ordinal()); }

    /** QR code error correction level: n = 48 (L) .. 51 (H). */
    public void addSelectErrorCorrectionLevelForQRCode(byte level) { qr(69, level); }

    /** Stores the QR code's data. */
    public void addStoreQRCodeData(String content) {
        byte[] d = content.getBytes(GB);
        byte[] data = new byte[d.length + 1];
        data[0] = 48;
        System.arraycopy(d, 0, data, 1, d.length);
        qr(80, data);
    }

    /** ESC M n: character font. */
    public void addSelectCharacterFont(FONT font) { add(ESC, 'M', font.ordinal()); }

    /** LF: print and feed one line. */
    public void addPrintAndLineFeed() { add(0x0A); }

    /** QR code module size in dots. */
    public void addSelectSizeOfModuleForQRCode(byte size) { qr(67, size); }

    /** GS h n: barcode height in dots. */
    public void addSetBarcodeHeight(byte height) { add(GS, 'h', height); }

    /** Prints the stored QR code. */
    public void addPrintQRCode() { qr(81, (byte) 48); }

    /** CODE128 data in code set B. */
    public String genCodeB(String content) { return "{B" + content; }

    /** GS k 73: a CODE128 barcode of the given data (code set prefix included). */
    public void addCODE128(String code128) {
        byte[] d = code128.getBytes(GB);
        add(GS, 'k', 73, d.length);
        add(d);
    }

    /** Raster image scaled to the given width in dots. */
    public void addRastBitImage(Bitmap bitmap, int width) {
        if (width > 0 && width != bitmap.getWidth()) {
            int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        addRastBitImage(bitmap);
    }

    /** GS v 0: raster image, one bit a dot, set bits print. */
    public void addRastBitImage(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), rowBytes = (w + 7) / 8;
        add(GS, 'v', '0', 0, rowBytes & 0xFF, rowBytes >> 8, h & 0xFF, h >> 8);
        for (int y = 0; y < h; y++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int x = xb * 8 + i;
                    if (x < w && dark(bitmap.getPixel(x, y))) bits |= 0x80 >> i;
                }
                add(bits);
            }
        }
    }

    static boolean dark(int pixel) {
        if (Color.alpha(pixel) < 128) return false;
        return Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 < 128000;
    }

    /** ESC d n: print and feed n lines. */
    public void addPrintAndFeedLines(byte lines) { add(ESC, 'd', lines); }

    /** GS V 1: cut the paper (partial cut). */
    public void addCutPaper() { add(GS, 'V', 1); }

    /** ESC p m t1 t2: a pulse on the drawer pin (F2 = 0, F5 = 1), on for t1 and off for t2 (x 2 ms). */
    public void addGeneratePlus(LabelCommand.FOOT pin, byte t1, byte t2) { add(ESC, 'p', pin.ordinal(), t1, t2); }

    /** The receipt's bytes. */
    public Vector<Byte> getCommand() { return command; }
}
