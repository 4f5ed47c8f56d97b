/*
 * Listener that turns a processing result into one of two actions. Start and dismiss both run the
 * onDismiss action. Completion first sets auto-sync to ALWAYS in the shared sync settings and then
 * runs onConfirm.
 */
package app.mainui;

import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout.AutoSyncRefreshAction;
import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout.EmptyUnitAction;

import app.callbacks2.ProcessingResultListener;
import app.pdf.settings.AppSettings;
import app.pdf.settings.SyncSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SyncCloudCallback implements ProcessingResultListener {
    public final Function0<Unit> onDismiss;
    public final Function0<Unit> onConfirm;

    public SyncCloudCallback(EmptyUnitAction emptyUnitAction, AutoSyncRefreshAction autoSyncRefreshAction) {
        onDismiss = emptyUnitAction;
        onConfirm = autoSyncRefreshAction;
    }

    @Override
    public final void onStart() {
        onDismiss.invoke();
    }

    @Override
    public final void onDismiss() {
        onDismiss.invoke();
    }

    @Override
    public final void onComplete() {
        // The setting is written before onConfirm runs, so the refresh action already reads
        // ALWAYS.
        AppSettings.syncSettings.setAutoSyncBehavior(SyncSettings.AutoSyncBehavior.ALWAYS);
        onConfirm.invoke();
    }
}
