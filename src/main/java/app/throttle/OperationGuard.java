package app.throttle;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.jetbrains.annotations.NotNull;

/**
 * Process-wide flags changed through static methods. The delayed reset runs on the main looper.
 */
public final class OperationGuard {
    public static boolean inProgress;

    @NotNull
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Runnable pendingReset;
    public static boolean suppressed;

    public static void begin() {
        inProgress = true;
    }

    /**
     * inProgress is cleared at once, whatever the value of resetThrottle.
     */
    public static void finish(boolean resetThrottle) {
        inProgress = false;
        if (resetThrottle) {
            // Stays suppressed until the runnable clears it 1100 ms later.
            suppressed = true;
            // Each call replaces any pending reset, so suppression lasts 1100 ms from the latest
            // call.
            if (pendingReset != null) {
                mainHandler.removeCallbacks(pendingReset);
            }
            pendingReset = new ResetSuppressedRunnable();
            mainHandler.postDelayed(pendingReset, 1100L);
        }
    }

    /** Starts a short input operation, such as a stylus-button stroke. */
    public static void beginMicroEvent() {
        begin();
    }

    /** Ends the operation started by {@link #beginMicroEvent()}. */
    public static void endMicroEvent(boolean resetThrottle) {
        finish(resetThrottle);
    }

    public static final class Companion {}

    static {
        new Companion();
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
    }
}
