// Stand-in for PictureSelector (obfuscated com.luck.picture.lib.widget.longimage.f_2): the long-image
// view's scale, centre and orientation.
package com.luck.picture.lib.widget.longimage;

import android.graphics.PointF;

public final class f_2 {
    final float scale;
    final PointF center;
    final int orientation;

    public f_2(float scale, PointF center, int orientation) {
        this.scale = scale;
        this.center = center;
        this.orientation = orientation;
    }
}
