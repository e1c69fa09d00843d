// Stand-in for PictureSelector (obfuscated com.luck.picture.lib.h0): opens the camera, the gallery or
// the external preview for an activity.
package com.luck.picture.lib;

import android.app.Activity;

public final class h0 {
    final Activity activity;

    private h0(Activity activity) {
        this.activity = activity;
    }

    public static h0 a(Activity activity) {
        return new h0(activity);
    }

    /** openCamera(mimeType) */
    public g0 a(int mimeType) {
        return new g0(this, mimeType, true);
    }

    /** openGallery(mimeType) */
    public g0 b(int mimeType) {
        return new g0(this, mimeType, false);
    }

    /** themeStyle(style): a model for the external preview. */
    public g0 c(int themeStyle) {
        g0 model = new g0(this, com.luck.picture.lib.a1.a.a(), false);
        model.themeStyle = themeStyle;
        return model;
    }
}
