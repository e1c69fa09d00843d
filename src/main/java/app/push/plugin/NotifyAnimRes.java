/*
 * Two int constants, both assigned in the static block, not inline.
 */
package app.push.plugin;

public final class NotifyAnimRes {
    public static final int notify_anim_in;
    public static final int notify_anim_out;
    
    static {
        notify_anim_in = 2130772019;
        notify_anim_out = 2130772020;
    }
}
