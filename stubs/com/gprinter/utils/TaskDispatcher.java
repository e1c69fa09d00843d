// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

import android.os.Handler;
import android.os.Looper;

/** Runs connection callbacks on the main thread, where they may show toasts. */
public class TaskDispatcher {
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
