/*
 * When a popup is dismissed, it copies the globally configured annotation scope into the
 * activity's search panel, refreshes the panel's filter label and reruns the search with the
 * current text. The steps run in this order, so the search uses the new filter.
 */
package com.belvirix.flexcilnote;

import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout;

import app.pdf.settings.AppConfig;

import app.listener.PopupDismissListener;

import app.filemanager.option.AnnotationScope;

public final class SearchDocumentUpdater implements PopupDismissListener {
    public final MainActivity activity;

    @Override // app.listener.PopupDismissListener
    public final void applySearchFilter() {
        MainActivity mainActivity = this.activity;
        // The panel field is read again before each step, and each step is skipped while it is
        // null; if the panel is absent from the start, the method does nothing.
        SearchDocumentLayout searchDocumentLayout = mainActivity.searchDocumentLayout;
        if (searchDocumentLayout != null) {
            AnnotationScope annotationScope = AppConfig.currentScope;
            searchDocumentLayout.setFilterType(annotationScope);
        }
        SearchDocumentLayout searchDocumentLayout2 = mainActivity.searchDocumentLayout;
        if (searchDocumentLayout2 != null) {
            searchDocumentLayout2.updateFilterText();
        }
        SearchDocumentLayout searchDocumentLayout3 = mainActivity.searchDocumentLayout;
        if (searchDocumentLayout3 != null) {
            searchDocumentLayout3.searchWithCurrentText();
        }
    }

    public SearchDocumentUpdater(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
