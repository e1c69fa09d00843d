/*
 * Holds int constants under layout-style names. All but one are set inline as compile-time
 * constants, which javac copies into each class that reads them.
 */
package app.push.plugin;

public final class LayoutRes {
    public static final int activity_endisable_service = 2131492895;
    public static final int custom_dialog = 2131492917;
    public static final int hms_download_progress = 2131492947;
    public static final int layout_float_notify;
    public static final int notification_action = 2131493017;
    public static final int notification_action_tombstone = 2131493018;
    public static final int notification_template_custom_big = 2131493028;
    public static final int notification_template_icon_group = 2131493029;
    public static final int notification_template_part_chronometer = 2131493033;
    public static final int notification_template_part_time = 2131493034;
    public static final int upsdk_app_dl_progress_dialog = 2131493091;
    public static final int upsdk_ota_update_view = 2131493092;
    
    static {
        // layout_float_notify is a blank final set here, so it is not a constant variable. Readers
        // fetch it at run time, and it cannot label a switch case.
        layout_float_notify = 2131492958;
    }
}
