/*
 * Page-picker callback that moves the writing view to the chosen page. It forces the selection
 * index on the fragment's current PdfView, records the page action, and then scrolls the captured
 * PdfView to that page with animation. Closing the picker does nothing.
 */
package app.writing.listeners;

import com.belvirix.flexcilnote.writingView.WritingFragment;

import pdfview.PdfView;

import app.pagemove.PageSelectionCallback;

public final class PageSelectionListener implements PageSelectionCallback {

    public final WritingFragment fragment;
    public final PdfView pageView;

    public PageSelectionListener(WritingFragment writingFragment, PdfView pdfView) {
        this.fragment = writingFragment;
        this.pageView = pdfView;
    }

    @Override
    public void onPageSelected(int pageIndex) {
        WritingFragment writingFragment = this.fragment;
        // The fragment's PdfView is read at call time and null-checked. pageView, captured at
        // construction, is used without a check.
        PdfView pdfView = writingFragment.pdfView;
        if (pdfView != null) {
            // Forces the selection index before the move.
            pdfView.setForceSelectionPageIndex(pageIndex);
        }
        writingFragment.recordPageAction(pageIndex);
        this.pageView.moveToPage(pageIndex, true);
    }

    @Override
    public void onClosed() {
    }
}
