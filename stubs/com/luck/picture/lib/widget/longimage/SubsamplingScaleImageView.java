// Stand-in for PictureSelector's long-image view (a plain ImageView: no subsampling or gestures).
package com.luck.picture.lib.widget.longimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SubsamplingScaleImageView extends ImageView {
    private boolean quickScaleEnabled;
    private boolean zoomEnabled;
    private int doubleTapZoomDuration;
    private int minimumScaleType;
    private int doubleTapZoomDpi;

    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setQuickScaleEnabled(boolean enabled) {
        quickScaleEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setDoubleTapZoomDuration(int millis) {
        doubleTapZoomDuration = millis;
    }

    public void setMinimumScaleType(int type) {
        minimumScaleType = type;
    }

    public void setDoubleTapZoomDpi(int dpi) {
        doubleTapZoomDpi = dpi;
    }

    /** Shows the source at the given state. */
    public void setImage(ImageSource source, ImageViewState state) {
        // Only the state's scale is applied, as view scale; its centre and orientation are
        // ignored, whereas the library view restores all three.
        setImageBitmap(source.bitmap);
        if (state != null && state.scale > 0) {
            setScaleX(state.scale);
            setScaleY(state.scale);
        }
    }
}
