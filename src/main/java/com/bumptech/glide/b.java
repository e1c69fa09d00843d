// Letter-name bridge to the served Glide 4 (com.github.bumptech.glide:glide): Glide.with and its request chain.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.Target;

public final class b {
    private b() {
    }

    /** Glide.with(context) */
    public static Manager d(Context context) {
        return new Manager(Glide.with(context));
    }

    /** RequestManager under its letter names. */
    public static final class Manager {
        private final RequestManager manager;

        Manager(RequestManager manager) {
            this.manager = manager;
        }

        /** asBitmap */
        public Builder<Bitmap> b() {
            return new Builder<>(manager.asBitmap());
        }

        /** asGif */
        public Builder<GifDrawable> d() {
            return new Builder<>(manager.asGif());
        }

        /** load */
        public Builder<Drawable> a(String url) {
            return new Builder<>(manager.load(url));
        }
    }

    /** RequestBuilder under its letter names. */
    public static final class Builder<T> {
        private RequestBuilder<T> builder;

        Builder(RequestBuilder<T> builder) {
            this.builder = builder;
        }

        /** load */
        public Builder<T> a(String url) {
            builder = builder.load(url);
            return this;
        }

        /** override */
        public Builder<T> a(int width, int height) {
            builder = builder.override(width, height);
            return this;
        }

        /** centerCrop */
        public Builder<T> b() {
            builder = builder.centerCrop();
            return this;
        }

        /** sizeMultiplier */
        public Builder<T> a(float multiplier) {
            builder = builder.sizeMultiplier(multiplier);
            return this;
        }

        /** apply */
        public Builder<T> a(com.bumptech.glide.r.f_2 options) {
            builder = builder.apply(options.options);
            return this;
        }

        /** into(target) */
        public <Y extends Target<T>> Y a(Y target) {
            return builder.into(target);
        }

        /** into(imageView) */
        public void a(ImageView imageView) {
            builder.into(imageView);
        }
    }
}
