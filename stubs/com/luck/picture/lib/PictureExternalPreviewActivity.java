// Stand-in for PictureSelector's external preview screen: shows the picture at the given position,
// loaded with the image engine that the caller handed in.
package com.luck.picture.lib;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.util.ArrayList;

public class PictureExternalPreviewActivity extends Activity {
    static final String PATHS = "paths";
    static final String POSITION = "position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows only the one picture at the position in a plain ImageView, where PictureSelector's
        // preview pages through all of the paths.
        ImageView view = new ImageView(this);
        setContentView(view);
        ArrayList<String> paths = getIntent().getStringArrayListExtra(PATHS);
        int position = getIntent().getIntExtra(POSITION, 0);
        if (paths == null || position < 0 || position >= paths.size()) return;
        String path = paths.get(position);
        view.setContentDescription(path);
        if (PictureSelectionModel.engine != null) {
            PictureSelectionModel.engine.loadImage(this, path, view);
        } else {
            try (java.io.InputStream in = new java.io.FileInputStream(path)) {
                view.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (java.io.IOException ignored) {
                // nothing to show
            }
        }
    }
}
