// Stand-in for PictureSelector's com.luck.picture.lib.widget.longimage.ImageViewState: the long-image
// view's scale, centre and orientation.
package com.luck.picture.lib.widget.longimage;

import android.graphics.PointF;

public final class ImageViewState {
    final float scale;
    final PointF center;
    final int orientation;

    public ImageViewState(float scale, PointF center, int orientation) {
        this.scale = scale;
        this.center = center;
        this.orientation = orientation;
    }
}
