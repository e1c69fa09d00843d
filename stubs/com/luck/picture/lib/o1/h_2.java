// Stand-in for PictureSelector (obfuscated com.luck.picture.lib.o1.h_2): media helpers.
package com.luck.picture.lib.o1;

public final class h_2 {
    private h_2() {
    }

    /** Whether an image of this size is a long image (more than three times as high as wide). */
    public static boolean a(int width, int height) {
        return width > 0 && height > width * 3;
    }
}
