// Stand-in for PictureSelector (obfuscated com.luck.picture.lib.widget.longimage.e_2): the image
// source of the long-image view.
package com.luck.picture.lib.widget.longimage;

import android.graphics.Bitmap;

public final class e_2 {
    final Bitmap bitmap;

    private e_2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** A source from a bitmap already in memory. */
    public static e_2 a(Bitmap bitmap) {
        return new e_2(bitmap);
    }
}
