package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

public final class DelayedPoster {

    private static final HandlerThread backgroundThread = new HandlerThread("AsyncHandler");

    private static final Handler handler;

    static {

        backgroundThread.start();
        handler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Runs the task 2 s later on one shared background thread, never the UI thread.
     */
    public static boolean postWithDelay(Runnable runnable) {

        return handler.postDelayed(runnable, 2000L);
    }
}
