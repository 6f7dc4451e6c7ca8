/*
 * Holds one Handler bound to the main looper, created when the class first loads, so posts from
 * any thread run there.
 */
package com.fendetra.screenshot;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, shared by everything that posts to the UI thread.
 */
public class MainHandler {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static Handler get() {
        return sHandler;
    }
}
