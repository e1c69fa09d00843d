/*
 * Re-exports one drawable id from the shared app.common resources under this module's package; not
 * instantiable.
 */
package app.modules.imageloader;

/** Drawable ids of the image-loader module (the one resource table of the app). */
public final class Drawables {
    public static final int picture_image_placeholder = app.common.R.drawable.picture_image_placeholder;

    private Drawables() {
    }
}
