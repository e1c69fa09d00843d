// Stand-in for PictureSelector's com.luck.picture.lib.PictureSelector: opens the camera, the gallery or
// the external preview for an activity.
package com.luck.picture.lib;

import android.app.Activity;

import com.luck.picture.lib.config.PictureMimeType;

public final class PictureSelector {
    final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(this, mimeType, true);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(this, mimeType, false);
    }

    /** A model for the external preview. */
    public PictureSelectionModel themeStyle(int themeStyle) {
        PictureSelectionModel model = new PictureSelectionModel(this, PictureMimeType.ofAll(), false);
        model.themeStyle = themeStyle;
        return model;
    }
}
