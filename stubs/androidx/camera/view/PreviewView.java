// Stand-in for CameraX's PreviewView (androidx.camera:camera-view), which no registry here serves: shows the camera's frame.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PreviewView extends FrameLayout {
    private final ImageView frame;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        frame = new ImageView(context);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** What the camera sees now. */
    public void setFrame(Bitmap bitmap) {
        // CameraX's PreviewView has no setFrame; it shows frames through its own surface.
        frame.setImageBitmap(bitmap);
    }
}
