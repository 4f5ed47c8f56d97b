/*
 * Listener that, once its step completes, starts a backup of a fixed set of document ids under a
 * label. It passes its own downstream listener on to the activity's backupDocuments. Start and
 * dismiss events are ignored.
 */
package app.mainui;

import com.belvirix.flexcilnote.MainActivity;

import app.callbacks2.ProcessingResultListener;

import java.util.Set;
import kotlin.collections.CollectionsKt;

public final class BatchActionCallback implements ProcessingResultListener {
    public final MainActivity activity;
    public final ProcessingResultListener callback;
    public final String label;
    public final Set<String> selectedIds;

    public BatchActionCallback(MainActivity mainActivity, Set<String> selectedIds, String label, ProcessingResultListener processingResultListener) {
        activity = mainActivity;
        this.selectedIds = selectedIds;
        this.label = label;
        callback = processingResultListener;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onComplete() {
        // toSet takes a copy, so later changes to the caller's set do not reach the backup. With
        // no ids, the downstream listener, if there is one, only gets onDismiss.
        Set set = CollectionsKt.toSet(selectedIds);
        MainActivity mainActivity = activity;
        mainActivity.getClass();
        if (set.isEmpty()) {
            ProcessingResultListener processingResultListener = callback;
            if (processingResultListener != null) {
                processingResultListener.onDismiss();
                return;
            }
            return;
        }
        mainActivity.backupDocuments(set, label, callback);
    }

    @Override
    public final void onDismiss() {
    }
}
