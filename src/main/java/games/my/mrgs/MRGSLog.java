package games.my.mrgs;

import android.util.Log;

/**
 * SDK logging through android.util.Log under one tag.
 */
public final class MRGSLog {

    private static final String TAG = "MRGSLog";

    private MRGSLog() {
    }

    /**
     * Logs the class and method that called it.
     */
    public static void function() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // 0 is getStackTrace, 1 is this method, 2 is its caller.
        if (trace.length > 2) {
            d(trace[2].getClassName() + "#" + trace[2].getMethodName());
        }
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void vp(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
