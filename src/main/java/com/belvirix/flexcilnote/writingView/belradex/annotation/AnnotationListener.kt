package com.belvirix.flexcilnote.writingView.belradex.annotation

import android.view.View
import reference.DestinationReference

/** What the side annotation list asks of its fragment. */
interface AnnotationListener {
    /** Opens the page a link points to; isOpen also opens its document. */
    fun openDocumentPage(documentReference: DestinationReference?, isOpen: Boolean)

    /** Opens an annotation's linked object on a page of document docKey. */
    fun openObjectLink(pageIndex: Int, docKey: String, objectKey: String, objectIndex: Int)

    /** A row's linked object was tapped: opens it on page pageIndex of document docKey. */
    fun notifyObjectLink(docKey: String, pageIndex: Int, objectKey: String) =
        openObjectLink(pageIndex, docKey, objectKey, app.drawing.model.AnnotationType.none.value)

    /** Shows the masking sort menu next to the pressed filter button. */
    fun showMaskingFilterBallon(view: View)

    fun onItemViewClicked(view: View) = showMaskingFilterBallon(view)

    fun onAnnotationClick(view: View?) {
        view?.let { showMaskingFilterBallon(it) }
    }
}
