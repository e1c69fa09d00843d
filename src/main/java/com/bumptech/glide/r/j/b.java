// Letter-name bridge to the served Glide 4 (com.github.bumptech.glide:glide): BitmapImageViewTarget.
package com.bumptech.glide.r.j;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class b extends BitmapImageViewTarget {
    public b(ImageView view) {
        super(view);
    }

    @Override
    protected void setResource(Bitmap resource) {
        a(resource);
    }

    /** setResource */
    protected void a(Bitmap resource) {
        super.setResource(resource);
    }
}
