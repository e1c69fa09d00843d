/*
 * Loads images for the picture-selector engine by turning each call into its own Glide request.
 * The full-size `loadImage` switches between an ordinary `ImageView` and a subsampling long-image
 * view, depending on the decoded bitmap's proportions. It also reports loading start and end to an
 * optional callback. The other loads are fixed-size: rounded folder covers, center-cropped grid
 * cells, GIFs and a plain load. Callers share one instance from `getInstance`, and no other state
 * is kept between calls.
 */
package app.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.modules.imageloader.Drawables;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

public class GlideImageLoader implements ImageEngine {

  private static GlideImageLoader instance;

  private GlideImageLoader() {
  }

  @Override
  public void loadImage(Context context, String url, final ImageView imageView,
      final SubsamplingScaleImageView longImageView,
      final OnImageCompleteCallback listener) {
    // The target ties Glide's events to the callback. `onLoadStarted` fires `onShowLoading`, then
    // exactly one of `setResource` or `onLoadFailed` fires `onHideLoading`. A null listener just
    // skips these notices.
    Glide.with(context)
        .asBitmap()
        .load(url)
        .into(new ImageViewTarget<Bitmap>(imageView) {
          @Override
          public void onLoadFailed(Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            if (listener != null) {
              // The load ended: onHideLoading, as on success.
              listener.onHideLoading();
            }
          }

          @Override
          public void onLoadStarted(Drawable placeholder) {
            super.onLoadStarted(placeholder);
            if (listener != null) {
              listener.onShowLoading();
            }
          }

          @Override
          protected void setResource(Bitmap resource) {
            if (listener != null) {
              // The load has ended, as on the error path; onShowLoading fired when it started.
              listener.onHideLoading();
            }
            // A null bitmap changes neither view's visibility, so whatever was showing before
            // stays.
            if (resource != null) {
              // Only the bitmap's width and height decide the view. The chosen view is made
              // visible and the other is set to `GONE`, so the two never show together.
              boolean eqLongImage = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
              longImageView.setVisibility(eqLongImage ? View.VISIBLE : View.GONE);
              imageView.setVisibility(eqLongImage ? View.GONE : View.VISIBLE);
              if (eqLongImage) {
                // 加载长图
                longImageView.setQuickScaleEnabled(true);
                longImageView.setZoomEnabled(true);
                longImageView.setDoubleTapZoomDuration(100);
                longImageView.setMinimumScaleType(2);
                longImageView.setDoubleTapZoomDpi(2);
                // The view starts from a state with scale 0, center (0,0) and orientation 0, not
                // from any earlier position or zoom.
                longImageView.setImage(
                    ImageSource.bitmap(resource),
                    new ImageViewState(
                        0, new PointF(0, 0), 0));
              } else {
                // 普通图片
                imageView.setImageBitmap(resource);
              }
            }
          }
        });
  }

  @Override
  public void loadFolderImage(Context context, String url, ImageView imageView) {
    // Glide applies the size multiplier to the override too, so the 180 by 180 request decodes at
    // about 90 by 90 before the center crop.
    Glide.with(context)
        .asBitmap()
        .load(url)
        .override(180, 180)
        .centerCrop()
        .sizeMultiplier(0.5f)
        .apply(new RequestOptions()
            .placeholder(Drawables.picture_image_placeholder))
        .into(
            new BitmapImageViewTarget(imageView) {
              @Override
              protected void setResource(Bitmap resource) {
                // The corner radius is in pixels, so 8 gives the same curve on every screen
                // density. Replacing `setResource` means the plain bitmap is never set on the
                // view.
                RoundedBitmapDrawable circularBitmapDrawable =
                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                circularBitmapDrawable.setCornerRadius(8F);
                imageView.setImageDrawable(circularBitmapDrawable);
              }
            });
  }

  @Override
  public void loadImage(Context context, String url, ImageView imageView) {
    // Unlike loadGridImage, nothing is chained between the url and the target view.
    Glide.with(context).load(url).into(imageView);
  }

  @Override
  public void loadGridImage(Context context, String url, ImageView imageView) {
    // Each cell is decoded at 200 by 200 and center-cropped. The placeholder shows until the
    // request finishes.
    Glide.with(context)
        .load(url)
        .override(200, 200)
        .centerCrop()
        .apply(new RequestOptions()
            .placeholder(Drawables.picture_image_placeholder))
        .into(imageView);
  }

  @Override
  public void loadAsGifImage(Context context, String url, ImageView imageView) {
    // `asGif` decodes the url as an animated GIF, not as a single bitmap.
    Glide.with(context)
        .asGif()
        .load(url)
        .into(imageView);
  }

  /**
   * Creates the loader on first use. The second null check inside the class lock stops two threads
   * that both saw null from each creating one.
   */
  public static GlideImageLoader getInstance() {
    if (instance == null) {
      synchronized (GlideImageLoader.class) {
        if (instance == null) {
          instance = new GlideImageLoader();
        }
      }
    }
    return instance;
  }
}
