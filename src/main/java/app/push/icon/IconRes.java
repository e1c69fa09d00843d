/*
 * One int constant, assigned in the static block, not inline.
 */
package app.push.icon;

public final class IconRes {
    public static final int ic_notify_download;
    
    static {
        ic_notify_download = 2131623937;
    }
}
