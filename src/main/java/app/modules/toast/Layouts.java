/*
 * Aliases the toast_view layout id from app.common.R; not instantiable.
 */
package app.modules.toast;

/** Layout ids of the toast module (the one resource table of the app). */
public final class Layouts {
    public static final int toast_view = app.common.R.layout.toast_view;

    private Layouts() {
    }
}
