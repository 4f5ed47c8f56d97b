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

    /** Pages are grouped from the first one, so each row or group is centred as a whole. */
    fun isCentered(): Boolean = layoutMode != PageLayoutMode.ONE_PAGE && !coverPage
}
