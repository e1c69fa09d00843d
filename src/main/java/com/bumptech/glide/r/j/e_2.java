// Letter-name bridge to the served Glide 4 (com.github.bumptech.glide:glide): ImageViewTarget.
package com.bumptech.glide.r.j;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;

public abstract class e_2<Z> extends ImageViewTarget<Z> {
    public e_2(ImageView view) {
        super(view);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        b(errorDrawable);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        a(placeholder);
    }

    @Override
    protected void setResource(Z resource) {
        a(resource);
    }

    /** onLoadFailed */
    public void b(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
    }

    /** onLoadStarted */
    public void a(Drawable placeholder) {
        super.onLoadStarted(placeholder);
    }

    /** setResource */
    protected abstract void a(Z resource);
}
