// Stand-in for PictureSelector's com.luck.picture.lib.engine.ImageEngine: the image engine that the
// picker's screens load pictures with (the app hands in its Glide loader).
package com.luck.picture.lib.engine;

import android.content.Context;
import android.widget.ImageView;

import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

public interface ImageEngine {
    /** Preview image, long images in the subsampling view. */
    void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView, OnImageCompleteCallback listener);

    /** Folder cover. */
    void loadFolderImage(Context context, String url, ImageView imageView);

    /** Plain image. */
    void loadImage(Context context, String url, ImageView imageView);

    /** Grid thumbnail. */
    void loadGridImage(Context context, String url, ImageView imageView);

    /** Animated (gif) image. */
    void loadAsGifImage(Context context, String url, ImageView imageView);
}
