// Letter-name bridge to the served androidx.core RoundedBitmapDrawableFactory.
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class e_2 {
    private e_2() {
    }

    /** RoundedBitmapDrawableFactory.create */
    public static d_2 a(Resources res, Bitmap bitmap) {
        return new d_2(res, bitmap);
    }
}
