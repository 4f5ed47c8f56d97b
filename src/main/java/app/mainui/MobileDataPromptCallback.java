/*
 * Listener where only completion acts: onComplete switches auto-sync to ALWAYS and runs the stored
 * action, while onStart and onDismiss do nothing, so dismissing leaves both untouched.
 */
package app.mainui;

import app.callbacks2.ProcessingResultListener;

import app.pdf.settings.AppSettings;
import app.pdf.settings.SyncSettings;

public final class MobileDataPromptCallback implements ProcessingResultListener {
    public final Runnable runnable;

    public MobileDataPromptCallback(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onComplete() {
        // Allow mobile data from now on, then continue the pending action
        AppSettings.syncSettings.setAutoSyncBehavior(SyncSettings.AutoSyncBehavior.ALWAYS);
        // Runs after the setting change, which stays even if this throws.
        this.runnable.run();
    }

    @Override
    public final void onDismiss() {
    }
}
