/*
 * When fired, reruns the search in the activity's search-document panel with the text it already
 * holds. If the panel field is null, nothing happens.
 */
package com.belvirix.flexcilnote;

import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout;

import app.listener.SimpleCallback;

public final class SearchDocumentCloser implements SimpleCallback {
    public final MainActivity activity;

    @Override // app.listener.SimpleCallback
    public final void onAction() {
        SearchDocumentLayout searchDocumentLayout = this.activity.searchDocumentLayout;
        if (searchDocumentLayout != null) {
            searchDocumentLayout.searchWithCurrentText();
        }
    }

    public SearchDocumentCloser(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
