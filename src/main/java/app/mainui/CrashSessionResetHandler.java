/*
 * Uncaught-exception handler that first writes 0 for runningSessionAfterCrash into the private
 * session preferences, then passes the exception on to the handler it wrapped.
 */
package app.mainui;

import android.content.Context;
import android.content.SharedPreferences;


import app.control.SessionHelper;

public final class CrashSessionResetHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashSessionResetHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.previousHandler = uncaughtExceptionHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        // Each step is skipped when the activity held in SessionHelper, its preferences or the
        // editor is null; the wrapped handler still runs.
        SharedPreferences sharedPreferences = null;
        Context context = SessionHelper.activity;
        SharedPreferences.Editor editor = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("belvirix_user_session", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
        }
        if (editor != null) {
            editor.putInt("runningSessionAfterCrash", 0);
        }
        if (editor != null) {
            // commit writes synchronously, so the value is stored before the wrapped handler can
            // end the process.
            editor.commit();
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.previousHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, th);
        }
    }
}
