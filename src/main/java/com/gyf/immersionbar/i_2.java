// Letter-name bridge to the served ImmersionBar (com.geyifeng.immersionbar:immersionbar:3.2.2): bar heights.
package com.gyf.immersionbar;

import android.app.Activity;
import android.content.Context;

public final class i_2 {
    private i_2() {
    }

    /** getNavigationBarHeight */
    public static int a(Activity activity) {
        return ImmersionBar.getNavigationBarHeight(activity);
    }

    /** getStatusBarHeight */
    public static int b(Activity activity) {
        return ImmersionBar.getStatusBarHeight(activity);
    }

    public static int a(Context context) {
        return ImmersionBar.getNavigationBarHeight(context);
    }

    public static int b(Context context) {
        return ImmersionBar.getStatusBarHeight(context);
    }
}
