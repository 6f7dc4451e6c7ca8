package com.fendetra.screenshot;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, shared by everything that posts to the UI thread.
 */
public class MainHandler {
    private static Handler sHandler;

    public static synchronized Handler get() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }
}
