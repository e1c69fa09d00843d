// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.command;

import android.graphics.Bitmap;

import java.util.Vector;

/** A TSC (TSPL) label: each call appends one command line; getCommand() gives the bytes. */
public class LabelCommand {
    /** Cash drawer pin. */
    public enum FOOT { F2, F5 }

    /** Print direction. */
    public enum DIRECTION { FORWARD, BACKWARD }

    /** Mirror image. */
    public enum MIRROR { NORMAL, MIRROR }

    /** Print speed, inches a second. */
    public enum SPEED {
        SPEED_1("1"), SPEED_1_5("1.5"), SPEED_2("2"), SPEED_3("3"), SPEED_4("4"), SPEED_5("5"), SPEED_6("6");
        final String value;

        SPEED(String value) { this.value = value; }
    }

    /** Darkness 0..15. */
    public enum DENSITY {
        DENSITY_0, DENSITY_1, DENSITY_2, DENSITY_3, DENSITY_4, DENSITY_5, DENSITY_6, DENSITY_7,
        DENSITY_8, DENSITY_9, DENSITY_10, DENSITY_11, DENSITY_12, DENSITY_13, DENSITY_14, DENSITY_15
    }

    /** Font: the printer's fonts 1..8 and its simplified-Chinese font. */
    public enum FONTTYPE {
        FONT_1("1"), FONT_2("2"), FONT_3("3"), FONT_4("4"), FONT_5("5"), FONT_6("6"), FONT_7("7"), FONT_8("8"),
        SIMPLIFIED_CHINESE("TSS24.BF2");
        final String value;

        FONTTYPE(String value) { this.value = value; }
    }

    public enum ROTATION {
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);
        final int value;

        ROTATION(int value) { this.value = value; }
    }

    /** Font multiplier. */
    public enum FONTMUL { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8, MUL_9, MUL_10 }

    /** Barcode symbology. */
    public enum BARCODETYPE {
        CODE128("128"), CODE128M("128M"), EAN128("EAN128"), CODE39("39"), CODE93("93"), EAN13("EAN13"),
        EAN8("EAN8"), UPCA("UPCA"), UPCE("UPCE"), ITF14("ITF14"), CODABAR("CODA");
        final String value;

        BARCODETYPE(String value) { this.value = value; }
    }

    /** Human-readable line under the barcode. */
    public enum READABEL { DISABLE, ENABLE }

    private final Vector<Byte> command = new Vector<>();

    private void add(byte[] bytes) {
        for (byte x : bytes) command.add(x);
    }

    /** A raw command line. */
    public void addUserCommand(String line) { add((line + "\r\n").getBytes(EscCommand.GB)); }

    public void addCashdrwer(FOOT pin, int t1, int t2) { addUserCommand("CASHDRAWER " + pin.ordinal() + "," + t1 + "," + t2); }

    public void addCls() { addUserCommand("CLS"); }

    /** Gap between labels, mm. */
    public void addGap(int gap) { addUserCommand("GAP " + gap + " mm,0 mm"); }

    /** Black line (mark) height, mm. */
    public void addBline(int bline) { addUserCommand("BLINE " + bline + " mm,0 mm"); }

    public void addDirection(DIRECTION direction, MIRROR mirror) { addUserCommand("DIRECTION " + direction.ordinal() + "," + mirror.ordinal()); }

    public void addReference(int x, int y) { addUserCommand("REFERENCE " + x + "," + y); }

    /** Label size, mm. */
    public void addSize(int width, int height) { addUserCommand("SIZE " + width + " mm," + height + " mm"); }

    public void addSpeed(SPEED speed) { addUserCommand("SPEED " + speed.value); }

    public void addSound(int level, int interval) { addUserCommand("SOUND " + level + "," + interval); }

    /** Prints m sets of n copies. */
    public void addPrint(int m, int n) { addUserCommand("PRINT " + m + "," + n); }

    public void addDensity(DENSITY density) { addUserCommand("DENSITY " + density.ordinal()); }

    public void addTear(EscCommand.ENABLE tear) { addUserCommand("SET TEAR " + tear.name()); }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL mulX, FONTMUL mulY, String text) {
        addUserCommand("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + (mulX.ordinal() + 1) + ","
                + (mulY.ordinal() + 1) + ",\"" + text + "\"");
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation, String content) {
        add1DBarcode(x, y, type, height, readable, rotation, 2, 2, content);
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation, int narrow, int wide, String content) {
        addUserCommand("BARCODE " + x + "," + y + ",\"" + type.value + "\"," + height + "," + readable.ordinal() + ","
                + rotation.value + "," + narrow + "," + wide + ",\"" + content + "\"");
    }

    /** BITMAP x,y,width bytes,height,0,data: the image scaled to width dots, a clear bit prints. */
    public void addBitmap(int x, int y, int width, Bitmap bitmap) {
        if (width > 0 && width != bitmap.getWidth()) {
            int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight(), rowBytes = (w + 7) / 8;
        add(("BITMAP " + x + "," + y + "," + rowBytes + "," + h + ",0,").getBytes(EscCommand.GB));
        for (int row = 0; row < h; row++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int bits = 0xFF;
                for (int i = 0; i < 8; i++) {
                    int px = xb * 8 + i;
                    if (px < w && EscCommand.dark(bitmap.getPixel(px, row))) bits &= ~(0x80 >> i);
                }
                command.add((byte) bits);
            }
        }
        add("\r\n".getBytes());
    }

    /** The label's bytes. */
    public Vector<Byte> getCommand() { return command; }
}
