/*
 * Contract for previous and next page navigation on a PDF reader view, including index queries,
 * button text ids, visibility and refresh.
 */
package app.pagenav;

import org.jetbrains.annotations.NotNull;

import pdfview.PdfView;

public interface PageNavigator {
    void clearPages();

    int getNextIndex();

    int getPrevIndex();

    void onPageHidden();

    void onPageShown();

    void refreshPages();

    void setCurrentPage(int index);

    void setNextText(int textId);

    void setPrevText(int textId);

    void setupLayout(@NotNull PdfView readerView);
}
