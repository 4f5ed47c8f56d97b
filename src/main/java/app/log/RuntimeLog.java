/*
 * Wraps Android logging so each tag gets a common prefix, and each message is written only when
 * Log.isLoggable allows that level.
 */
package app.log;

import android.util.Log;

public final class RuntimeLog {
    public static void logDebug(String tag, String format, Object arg) {
        String fullTag = tagFor(tag);
        // The message is formatted only when that level is enabled.
        if (Log.isLoggable(fullTag, Log.DEBUG)) {
            Log.d(fullTag, String.format(format, arg));
        }
    }

    public static void logError(String tag, String message, Exception exception) {
        String fullTag = tagFor(tag);
        if (Log.isLoggable(fullTag, Log.ERROR)) {
            Log.e(fullTag, message, exception);
        }
    }

    /**
     * Example: tag "Sync" becomes "TRuntime.Sync", which is the tag used both for the level check
     * and for the output.
     */
    public static String tagFor(String tag) {
        return "TRuntime.".concat(tag);
    }
}
