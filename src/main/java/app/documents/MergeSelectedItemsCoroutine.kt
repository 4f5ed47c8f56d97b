package app.documents

import app.callbacks2.ProcessingResultListener
import app.callbacks2.ScrollListener
import app.document.core.DocumentManager
import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Merges the documents selected in [fragment] into one new document: a copy of the first one,
 * to which the pages of each further document are appended in selection order. A [copyright]
 * found on the merged content is carried over to the new document, so its restrictions stay.
 * Ends by showing the new document's folder, leaving selection mode and hiding the progress;
 * [listener] hears onComplete, or onDismiss when nothing could be merged.
 */
class MergeSelectedItemsCoroutine(
    private val fragment: DocumentsFragment,
    private val copyright: String?,
    private val listener: ProcessingResultListener?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val documents = fragment.adapter?.getSelectedItems()?.filter { it.isDocument() } ?: emptyList()
        val first = documents.firstOrNull()
        if (first == null) {
            finish(null, false)
            return
        }
        val parentKey = first.getParentRef()?.get()?.key
        val before = DocumentManager.getFragmentDocuments(parentKey?.let { DocumentManager.findFileItem(it, true) }).map { it.getKey() }.toSet()
        if (!DocumentManager.duplicateFileItem(first.getKey(), parentKey)) {
            finish(parentKey, false)
            return
        }
        // The copy is the one item of the folder that was not there before.
        val merged = DocumentManager.getFragmentDocuments(parentKey?.let { DocumentManager.findFileItem(it, true) })
            .firstOrNull { it.getKey() !in before && it.isDocument() }
        val mergedDocKey = merged?.getDocument()?.getKey()
        if (merged == null || mergedDocKey == null) {
            finish(parentKey, false)
            return
        }
        if (copyright != null) {
            merged.getDocument()?.let {
                it.applyCopyright(copyright)
                it.saveInfo(it.getInfoFilePath(), true)
            }
        }
        appendNext(documents.drop(1), mergedDocKey, parentKey)
    }

    /** Appends the pages of the first of [rest] to the merged document, then the next ones. */
    private fun appendNext(rest: List<app.fileitem.FileItem>, mergedDocKey: String, parentKey: String?) {
        val next = rest.firstOrNull()
        if (next == null) {
            finish(parentKey, true)
            return
        }
        val srcDocKey = next.getDocument()?.getKey()
        val pageKeys = srcDocKey?.let { DocumentManager.getDocumentInfo(it)?.pages?.map { page -> page.key } }
        val atPosition = DocumentManager.getDocumentInfo(mergedDocKey)?.pageCount ?: 0
        if (srcDocKey == null || pageKeys.isNullOrEmpty()) {
            appendNext(rest.drop(1), mergedDocKey, parentKey)
            return
        }
        val context = fragment.context ?: return finish(parentKey, false)
        DocumentManager.copyPages(context, srcDocKey, pageKeys, mergedDocKey, atPosition, false, ArrayList(),
            object : ScrollListener {
                override fun onScrolled(deltaY: Int) {}
                override fun onComplete() = appendNext(rest.drop(1), mergedDocKey, parentKey)
                override fun onDismiss() = finish(parentKey, false)
            })
    }

    private fun finish(parentKey: String?, merged: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            fragment.updateItemView(parentKey, false)
            if (fragment.isSelectionMode) fragment.exitSelectionMode()
            (fragment.activity as? MainActivity)?.hideProgress()
            if (merged) listener?.onComplete() else listener?.onDismiss()
        }
    }
}
