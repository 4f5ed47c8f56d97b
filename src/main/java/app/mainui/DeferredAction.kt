/*
 * Wraps one of two deferred jobs in a single Runnable that reuses the same fields for both. The
 * path constructor sets kind 1 and stores the layout in callback and the key in target. The
 * MainActivity constructor sets kind 0 and stores the activity in target and the lambda in
 * callback. run() casts the fields back by kind, so where each constructor puts a value must match
 * its branch.
 */
package app.mainui

import android.widget.Toast
import app.document.core.DocumentManager
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.pdfNavigation.DeleteDocumentFileLambda
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout

// kind 0 shows an error toast and runs the callback, kind 1 registers a document for the navigation layout
class DeferredAction : Runnable {
    private val kind: Int
    private val code: Int
    private val label: String
    private val target: Any
    private val callback: Any

    @Suppress("unused")
    constructor(op: Int, lyt: PDFPagesNavigationLayout, path: String, docKey: String) {
        kind = 1
        this.label = path
        target = docKey
        code = op
        callback = lyt
    }

    @Suppress("unused")
    constructor(lbl: String, sc: Int, ctx: MainActivity, fn: () -> Unit) {
        kind = 0
        label = lbl
        code = sc
        target = ctx
        callback = fn
    }

    override fun run() {
        when (kind) {
            0 -> {
                val act = target as MainActivity
                @Suppress("UNCHECKED_CAST")
                val cb = callback as () -> Unit
                Toast.makeText(act, "SC_ERROR: $code", Toast.LENGTH_LONG).show()
                // The callback runs right after the toast is queued, on the thread that runs this
                // Runnable.
                cb()
            }

            else -> {
                // The grid names its document by file item; pages go in by document key.
                val docKey = (target as String).let { DocumentManager.findFileItem(it, true)?.getDocumentKey() ?: it }
                val lyt = callback as PDFPagesNavigationLayout
                // The import and its DeleteDocumentFileLambda both get the resolved key, so a
                // failed lookup passes the raw key to both.
                DocumentManager.importImagePage(
                    label,
                    docKey,
                    code,
                    DeleteDocumentFileLambda(lyt, docKey)
                )
            }
        }
    }
}
