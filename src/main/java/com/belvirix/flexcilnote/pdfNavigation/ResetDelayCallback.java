/*
 * Once a delayed click fires, clears the layout's pending delayed-button runnable.
 */
package com.belvirix.flexcilnote.pdfNavigation;

public final class ResetDelayCallback implements PDFFilesNavigationLayout.ClickDelayRunnable.OnDelayedClickListener {

    public final PDFFilesNavigationLayout layout;

    public ResetDelayCallback(PDFFilesNavigationLayout layout) {
        this.layout = layout;
    }

    @Override // com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationLayout.ClickDelayRunnable.OnDelayedClickListener
    public final void onDelayedClick() {
        // Passing null drops the stored runnable, so no delayed action remains pending afterward.
        this.layout.setToButtonRunnableForDelay(null);
    }
}
