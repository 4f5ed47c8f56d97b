package app.braronor.callbacks

import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage

/** One thumbnail of the page manager's grid. */
class NavigationItem {
    var document: DocumentPage? = null

    /** Index of the page in its document; the grid may skip pages when filtered. */
    var position: Int = 0

    /** Whether the page carries a bookmark. */
    var visible: Boolean = false

    var selected: Boolean = false
}
