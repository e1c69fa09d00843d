// Stand-in for PictureSelector (obfuscated com.luck.picture.lib.c1.b): the image engine that the
// picker's screens load pictures with (the app hands in its Glide loader).
package com.luck.picture.lib.c1;

import android.content.Context;
import android.widget.ImageView;

import com.luck.picture.lib.h1.f_2;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

public interface b {
    /** Preview image, long images in the subsampling view. */
    void a(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView, f_2 listener);

    /** Folder cover. */
    void b(Context context, String url, ImageView imageView);

    /** Plain image. */
    void c(Context context, String url, ImageView imageView);

    /** Grid thumbnail. */
    void d(Context context, String url, ImageView imageView);

    /** Animated (gif) image. */
    void a(Context context, String url, ImageView imageView);
}
