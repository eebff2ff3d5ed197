/*
 * Moves work between threads: UI work goes to the Android main looper, and background work goes to
 * one shared cached thread pool.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MRGSThreadUtil {

    /**
     * A cached pool reuses idle threads and creates new ones without limit, so background tasks
     * never wait in a queue for a free thread.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private MRGSThreadUtil() {
    }

    /**
     * Runs at once on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void invokeInBackground(Runnable runnable) {
        background.execute(runnable);
    }
}
