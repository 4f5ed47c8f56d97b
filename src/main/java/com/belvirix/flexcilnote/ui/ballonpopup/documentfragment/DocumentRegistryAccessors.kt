package com.belvirix.flexcilnote.ui.ballonpopup.documentfragment

import app.document.core.DocumentManager
import app.drawing.model.CopyrightPolicy
import app.drawing.model.DocumentRegistry

/** The copyright policy of the document behind a library item's key, if it has one. */
fun DocumentRegistry.getDocumentInfo(fileItemKey: String?): CopyrightPolicy? =
    fileItemKey?.let { getPolicy(DocumentManager.findFileItem(it, true)?.document?.copyright) }
