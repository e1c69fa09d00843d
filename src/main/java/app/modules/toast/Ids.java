/*
 * Aliases the four view ids of the toast layout from app.common.R so module code can refer to them
 * here; the private constructor prevents instances.
 */
package app.modules.toast;

/** View ids of the toast module (the one resource table of the app). */
public final class Ids {
    public static final int toast_image = app.common.R.id.toast_image;
    public static final int toast_layout = app.common.R.id.toast_layout;
    public static final int toast_loading = app.common.R.id.toast_loading;
    public static final int toast_text = app.common.R.id.toast_text;

    private Ids() {
    }
}
