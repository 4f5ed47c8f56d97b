/*
 * Contract for scrolling a PDF reader view: start, end and reset events, top and bottom edges,
 * positioning and scale.
 */
package app.pagenav;

import org.jetbrains.annotations.NotNull;

import pdfview.PdfView;

public interface ScrollControl {
    boolean canScroll();

    void onBottom();

    void onScrollEnd();

    void onScrollReset();

    void onScrollStart();

    void onTop();

    void scrollTo(int left, int top);

    void setScroll(float scale);

    void setupLayout(@NotNull PdfView readerView);
}
