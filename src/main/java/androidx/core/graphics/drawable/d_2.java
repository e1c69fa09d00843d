// Letter-name bridge to the served androidx.core RoundedBitmapDrawable.
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public class d_2 extends RoundedBitmapDrawable21 {
    d_2(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /** setCornerRadius */
    public void a(float cornerRadius) {
        setCornerRadius(cornerRadius);
    }
}
