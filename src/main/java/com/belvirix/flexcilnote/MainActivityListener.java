/*
 * Reacts to the three processing-result events by hiding the activity's processing progress
 * indicator. On completion it also re-applies the ALL annotation scope to the documents screen,
 * but only when that screen is the activity's current fragment.
 */
package com.belvirix.flexcilnote;

import app.documents.DocumentsFragment;
import app.callback.BaseFileFragment;
import app.callbacks2.ProcessingResultListener;
import app.filemanager.option.AnnotationScope;

public final class MainActivityListener implements ProcessingResultListener {
    public final MainActivity activity;

    @Override // app.callbacks2.ProcessingResultListener
    public final void onStart() {
        this.activity.hideProcessingProgress();
    }

    @Override // app.callbacks2.ProcessingResultListener
    public final void onComplete() {
        MainActivity mainActivity = this.activity;
        mainActivity.hideProcessingProgress();
        BaseFileFragment baseFileFragment = mainActivity.getCurrentFragment();
        // The current fragment may be another file screen or null; in both cases the cast is
        // skipped and no refresh happens.
        DocumentsFragment documentsFragment = baseFileFragment instanceof DocumentsFragment ? (DocumentsFragment) baseFileFragment : null;
        if (documentsFragment != null) {
            // The progress indicator is hidden before the list is refiltered.
            documentsFragment.onFilterChanged(AnnotationScope.ALL);
        }
    }

    @Override // app.callbacks2.ProcessingResultListener
    public final void onDismiss() {
        this.activity.hideProcessingProgress();
    }

    public MainActivityListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
