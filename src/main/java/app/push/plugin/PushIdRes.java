/*
 * Re-exposes four view ids from this package's R class under fixed names; the class holds no
 * state.
 */
package app.push.plugin;

/**
 * View ids of layout_float_notify that NotificationHelper looks up.
 */
public final class PushIdRes {
    public static final int rl_notify_container = R.id.rl_notify_container;
    public static final int tv_notify_title = R.id.tv_notify_title;
    public static final int tv_notify_content = R.id.tv_notify_content;
    public static final int iv_notify_close = R.id.iv_notify_close;
}
