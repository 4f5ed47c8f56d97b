/*
 * Handles the outcome of a backup file-name prompt for a list of selected documents. onClear
 * forwards to the listener's onStart. onSelect checks the selected names with
 * DocumentManager.areReferencesIncluded, then either starts the backup directly or shows a warning
 * popup whose BatchActionCallback gets the same names, file name and listener.
 */
package app.mainui;

import android.util.SizeF;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.callbacks2.ProcessingResultListener;

import app.document.core.DocumentManager;

import app.documents.DocumentsFragment.CloudSessionListener;

import app.listener.SearchResultCallback;

import kotlin.collections.CollectionsKt;

public final class BackupUnlinkCallback implements SearchResultCallback {
    /**
     * May be null; this class null-checks it before its own calls, but hands it on as is to
     * backupDocuments and BatchActionCallback.
     */
    public final ProcessingResultListener cancelCallback;
    public final MainActivity activity;
    public final List<String> selectedNames;

    public BackupUnlinkCallback(CloudSessionListener cloudSessionListener, MainActivity mainActivity, ArrayList<String> selectedNames) {
        this.cancelCallback = cloudSessionListener;
        this.activity = mainActivity;
        this.selectedNames = selectedNames;
    }

    @Override
    public final void onClear() {
        ProcessingResultListener procResultListener = this.cancelCallback;
        if (procResultListener != null) {
            procResultListener.onStart();
        }
    }

    @Override
    public final void onSelect(String fileName) {
        // Converting to a set drops duplicate names before both the check and the backup.
        Set selected = CollectionsKt.toSet((Iterable) this.selectedNames);
        this.activity.getClass();
        DocumentManager documentManager = DocumentManager.INSTANCE;
        Set namesToCheck = CollectionsKt.toSet(selected);
        documentManager.getClass();
        boolean referencesIncluded = DocumentManager.areReferencesIncluded(namesToCheck);
        ProcessingResultListener processingResultListener = this.cancelCallback;
        if (referencesIncluded) {
            Set names = CollectionsKt.toSet(selected);
            // An empty selection ends the flow through onDismiss instead of starting a backup.
            if (names.isEmpty()) {
                if (processingResultListener != null) {
                    processingResultListener.onDismiss();
                }
            } else {
                this.activity.backupDocuments(names, fileName, processingResultListener);
            }
        } else {
            // Title, warning and size come from resources; the callback carries the deduplicated
            // names so the follow-up works on the same set.
            this.activity.showConfirmPopup(R.string.setting_backup_title, R.string.warning_msg_backup_unlink_references, null, R.string.ok, null, new SizeF(this.activity.getResources().getDimension(R.dimen.backup_unlinkreference_confirm_popup_width), this.activity.getResources().getDimension(R.dimen.backup_unlinkreference_confirm_popup_height)), new BatchActionCallback(this.activity, selected, fileName, processingResultListener));
        }
    }
}
