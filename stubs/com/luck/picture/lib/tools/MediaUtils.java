// Stand-in for PictureSelector's com.luck.picture.lib.tools.MediaUtils: media helpers.
package com.luck.picture.lib.tools;

public final class MediaUtils {
    private MediaUtils() {
    }

    /** Whether an image of this size is a long image (more than three times as high as wide). */
    public static boolean isLongImg(int width, int height) {
        return width > 0 && height > width * 3;
    }
}
