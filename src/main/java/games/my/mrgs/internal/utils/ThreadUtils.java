/*
 * Forwards UI-thread scheduling to MRGSThreadUtil, which runs the task inline when the caller is
 * already on the main thread.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Internal name of MRGSThreadUtil.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void runOnUiThread(Runnable runnable) {
        MRGSThreadUtil.runOnUiThread(runnable);
    }
}
