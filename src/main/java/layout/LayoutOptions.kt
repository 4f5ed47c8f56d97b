package layout

import app.viewmode.PageLayoutMode

/**
 * How PdfView lays out a document's pages: one, two or four at a time, the scroll axis, whether
 * the first page stands alone as a cover, and how pages are fitted to the view.
 */
class LayoutOptions {
    var layoutMode: PageLayoutMode = PageLayoutMode.ONE_PAGE
    var horizontal = false
    var vertical = true
    var twoPage = false
    var scrollDisabled = false
    var enabled = true
    /** In two-page layouts, the first page is shown alone like a book cover. */
    var coverPage = false
    var fitMode: FitMode = FitMode.WIDTH
    /** One scale for every page (the smallest needed) instead of one per row. */
    var fitPages = false
    /** Layout of the popup note pane (the view itself is marked through setIsPopupNote). */
    var isPopupNote = false

    // Where the pages go in the view (PdfView lays them out and scrolls them in this area).
    /** Gap between pages in pixels (rows get twice it); null keeps the view's own gap. */
    var spacing: Int? = null
    var pageSpacing: Int?
        get() = spacing
        set(value) {
            spacing = value
        }
    /** Pixels kept free before and after the pages across the view (beside side panels). */
    var marginStart = 0
    var marginEnd = 0
    /** The same margin on both sides across the view. */
    var horizontalMargin: Int
        get() = marginStart
        set(value) {
            marginStart = value
            marginEnd = value
        }
    /** Pixels kept free above and below the pages. */
    var verticalMargin = 0
    /** Size in pixels the pages are fitted to; 0 fits them to the page area. */
    var pageWidth = 0
    var pageHeight = 0

    var pageLayoutMode: PageLayoutMode
        get() = layoutMode
        set(value) {
            layoutMode = value
        }
    /** Two pages side by side, or one. */
    var isDoublePage: Boolean
        get() = twoPage
        set(value) {
            twoPage = value
        }
    var isSinglePage: Boolean
        get() = !twoPage
        set(value) {
            twoPage = !value
        }
    val isHorizontal: Boolean get() = horizontal
    /** Pages follow each other without snapping to one page (or row) per screen. */
    val continuous: Boolean get() = !scrollDisabled
    val isContinuous: Boolean get() = continuous

    fun hasCover(): Boolean = layoutMode != PageLayoutMode.ONE_PAGE && coverPage
    fun hasCoverPage(): Boolean = hasCover()

    /**
     * Side by side scroll without a cover: the pages lie in one strip, centred as a whole while
     * they fit the view, and move one page at a time (vertical scroll lays them in rows of pairs).
     */
    fun isCentered(): Boolean = horizontal && layoutMode != PageLayoutMode.ONE_PAGE && !coverPage
}
