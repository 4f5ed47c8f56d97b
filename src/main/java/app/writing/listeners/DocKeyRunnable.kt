package app.writing.listeners

import app.document.core.DocumentManager
import app.drawing.model.DocumentRegistry
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * The constructor's argument order chooses the mode: fragment first gives 0, docKey first gives 1.
 */
class DocKeyRunnable private constructor(
    val fragment: WritingFragment,
    val docKey: String?,
    val mode: Int
) : Runnable {

    constructor(fragment: WritingFragment, docKey: String?) : this(fragment, docKey, 0)

    constructor(docKey: String?, fragment: WritingFragment) : this(fragment, docKey, 1)

    override fun run() {
        when (mode) {
            0 -> {
                 fragment.openDocumentByKey(docKey, null, null, false)
            }
            else -> {
                if (docKey != null) {
                    val pdfView = fragment.pdfView
                    if (docKey != pdfView?.getCurDocumentKey()) {
                        val session = DocumentManager.obtainSession(docKey)
                        val doc = session?.document
                        val copyright = doc?.copyright
                        
                        if (copyright != null && !DocumentRegistry.isRegistered(copyright)) {
                            val view = fragment.getView()
                            view?.post(WritingLayoutRunnable(fragment, 9))
                        } else {
                            fragment.openDocumentByKey(docKey, null, null, false)
                        }
                    }
                }
            }
        }
    }
}
