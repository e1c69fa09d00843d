/*
 * Re-exports the debug panel's drawable resource ids as int constants, so callers can name each
 * icon through this one class instead of the R class.
 */
package com.ixmeto.webview;

/**
 * The debug panel's icons, by the names DebugPanelItem uses.
 */
public final class Drawables {
    public static final int ic_panel_info = R.drawable.ic_panel_info;
    public static final int ic_panel_switch = R.drawable.ic_panel_switch;
    public static final int ic_panel_reboot = R.drawable.ic_panel_reboot;
    public static final int ic_panel_close = R.drawable.ic_panel_close;
    public static final int ic_panel_jump = R.drawable.ic_panel_jump;
    public static final int ic_panel_api = R.drawable.ic_panel_api;
    public static final int ic_panel_x5debug = R.drawable.ic_panel_x5debug;
    public static final int ic_panel_native_debug = R.drawable.ic_panel_native_debug;
    public static final int ic_panel_global = R.drawable.ic_panel_global;
    public static final int ic_panel_close_debug = R.drawable.ic_panel_close_debug;

    /**
     * Private, so the class holds constants only and is never instantiated.
     */
    private Drawables() {
    }
}
