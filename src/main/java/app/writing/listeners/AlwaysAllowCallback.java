/*
 * Result listener that, on completion, sets the app-wide auto-sync behavior to ALWAYS and then
 * runs the wrapped action. Dismissal and start do nothing.
 */
package app.writing.listeners;

import app.pdf.settings.AppSettings;
import app.pdf.settings.SyncSettings;

import app.callbacks2.ProcessingResultListener;

public final class AlwaysAllowCallback implements ProcessingResultListener {
    public final Runnable runnable;

    public AlwaysAllowCallback(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onComplete() {
        // The setting is stored before the runnable runs, so anything the runnable reads already
        // sees ALWAYS.
        AppSettings.syncSettings.setAutoSyncBehavior(SyncSettings.AutoSyncBehavior.ALWAYS);
        this.runnable.run();
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onStart() {
    }
}
