/*
 * Holds the state of one in-document search in static fields shared across the process: the
 * searched document, the ordered per-page result groups, and a result cache. Callers fill
 * resultGroups. findResult then turns a flat result index that spans every group into a page index
 * plus a highlight item, and totalResultCount gives the size of that flat range. clear resets the
 * document and both collections but leaves currentPageIndex and searchKeyword as they were.
 * getPageSize returns page dimensions, fitted to 1920 by 1920 when a side is larger.
 */
package app.document.core;

import android.util.ArrayMap;
import android.util.Log;
import android.util.SizeF;

import app.pdf.session.PdfDocumentSession;
import com.belvirix.androidpdfium.PdfSearchResult;
import com.belvirix.androidpdfium.util.Size;
import geometry.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import org.jetbrains.annotations.NotNull;

public final class SearchCache {
    /**
     * findResult uses this to turn a group's page key into a page index; while it is null, that
     * index is -1.
     */
    public static PdfDocumentSession currentDocument;
    @NotNull
    public static final ArrayList<PageSearchResult> resultGroups = new ArrayList<>();
    /**
     * -1 stands for no page, and clear does not reset it.
     */
    public static int currentPageIndex = -1;
    @NotNull
    public static final ArrayMap resultCache = new ArrayMap();
    public static String searchKeyword;

    public static void clear() {
        currentDocument = null;
        resultGroups.clear();
        resultCache.clear();
    }

    /**
     * Valid indexes for findResult run from 0 to this sum minus one; an empty group list gives 0.
     */
    public static int totalResultCount() {
        Iterator iterator = resultGroups.iterator();
        int total = 0;
        while (iterator.hasNext()) {
            total += ((PageSearchResult) iterator.next()).getResultCount();
        }
        return total;
    }

    // Returns the page size, scaled down when either side exceeds 1920
    public static Size getPageSize(PdfDocumentSession pdfDocumentSession, int pageIndex) {
        // Without a session no size can be read, so the caller gets null.
        if (pdfDocumentSession == null) {
            return null;
        }
        SizeF sessionSize = pdfDocumentSession.getPageSize(pageIndex);
        Size pageSize = new Size(sessionSize.getWidth(), sessionSize.getHeight());
        // A side of exactly 1920 is kept as is; only a side strictly larger than 1920 triggers
        // fitting.
        if (!(pageSize.getWidth() > 1920.0f) && !(pageSize.getHeight() > 1920.0f)) {
            return pageSize;
        }
        // Both sides are truncated to int before fitSize fits them into the 1920 by 1920 box, and
        // its float result becomes the returned size.
        SizeF fitted = ViewUtils.INSTANCE.fitSize(new android.util.Size((int) pageSize.getWidth(), (int) pageSize.getHeight()), new SizeF(1920.0f, 1920.0f));
        return new Size(fitted.getWidth(), fitted.getHeight());
    }

    // Maps a result index across all pages to its page index and highlight item
    public static Pair<Integer, HighlightItem> findResult(int index) {
        boolean isPdfText;
        // offset holds the flat index at which the current group starts.
        int offset = 0;
        for (PageSearchResult pageSearchResult : resultGroups) {
            int groupEnd = pageSearchResult.getResultCount() + offset;
            // Example: with groups of 3 and 2 results, index 4 fails the first group because 3 > 4
            // is false, offset becomes 3, the second group ends at 5 > 4, and localIndex is 1.
            if (groupEnd > index) {
                int localIndex = index - offset;
                HighlightItem highlightItem = null;
                // A negative index stops at the first group with a negative localIndex. That
                // leaves highlightItem null, so the warning is logged and the pair is still
                // returned with a null item.
                if (localIndex >= 0 && localIndex < pageSearchResult.getResultCount()) {
                    List<PdfSearchResult> results = pageSearchResult.getPdfiumResults();
                    Collection collection = results;
                    // Within a group, indexes below the pdfium list size pick pdfium results, and
                    // later indexes pick from the plain-text list, shifted down by that size. For
                    // example, with 2 pdfium results, localIndex 3 reads plain-text entry 1.
                    if (localIndex < collection.size()) {
                        isPdfText = true;
                    } else {
                        isPdfText = false;
                    }
                    if (isPdfText) {
                        PdfSearchResult pdfSearchResult = CollectionsKt.getOrNull(results, localIndex);
                        highlightItem = new HighlightItem(HighlightItem.ItemType.PDFTEXT, pdfSearchResult, null);
                    } else {
                        int max = Math.max(0, localIndex - collection.size());
                        List<?> list = pageSearchResult.getPlainTextResults();
                        PreviewEntry textBoxResult = null;
                        // A null plain-text list, or an out-of-range position handled by
                        // getOrNull, yields a TEXTBOX item with no entry.
                        if (list != null) {
                            textBoxResult = (PreviewEntry) CollectionsKt.getOrNull(list, max);
                        }
                        highlightItem = new HighlightItem(HighlightItem.ItemType.TEXTBOX, null, textBoxResult);
                    }
                }
                if (highlightItem == null) {
                    Log.w("Search", "search result index error");
                }
                PdfDocumentSession document = currentDocument;
                // Without a current document the page index is -1, even though a highlight item
                // was found.
                int pageIndex = document != null ? document.getPageIndex(pageSearchResult.getPageKey()) : -1;
                return new Pair<>(pageIndex, highlightItem);
            }
            offset = groupEnd;
        }
        // Indexes at or beyond totalResultCount pass every group and return null.
        return null;
    }
}
