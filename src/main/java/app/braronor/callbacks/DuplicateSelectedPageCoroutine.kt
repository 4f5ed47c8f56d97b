/*
 * Duplicates the selected pages of a document through DocumentManager. The same
 * pageKeysForCallback list is given both to duplicatePages and to the progress callback, so
 * onComplete reads whatever keys the duplication put into it. On completion, the document key and
 * those keys are added to the container's key list and the page list is reloaded. Progress,
 * completion and dismiss are also passed on to the optional listener.
 */
package app.braronor.callbacks

import app.callbacks2.ScrollListener
import app.document.core.DocumentManager
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun duplicateSelectedPages(
    container: PDFFilesNavigationContainerMain,
    documentKey: String,
    selectedPageKeys: List<String>,
    pageLoaderCallback: ScrollListener?
) {
    val pageKeysForCallback = ArrayList<String>()

    val context = container.context
    val callback = DuplicateProgressCallback(
        pageLoaderCallback,
        container,
        documentKey,
        pageKeysForCallback
    )

    DocumentManager.duplicatePages(context, documentKey, selectedPageKeys, pageKeysForCallback, callback)
}

private class DuplicateProgressCallback(
    private val callback: ScrollListener?,
    private val container: PDFFilesNavigationContainerMain,
    private val docKey: String,
    private val pageKeys: List<String>
) : ScrollListener {
    override fun onScrolled(progress: Int) {
        callback?.onScrolled(progress)
    }

    override fun onComplete() {
        // Each key is added only if it is absent, so keys already in the list are not repeated.
        // The document key is checked first.
        container.documentKeys.let { keys ->
            if (!keys.contains(docKey)) {
                keys.add(docKey)
            }
            for (key in pageKeys) {
                if (!keys.contains(key)) {
                    keys.add(key)
                }
            }
        }

        // Dispatchers.Main always dispatches, so the reload runs later on the UI thread. The outer
        // listener's onComplete can therefore run before the reload.
        CoroutineScope(Dispatchers.Main).launch {
            container.pagesNavigationLayout?.reloadPages()
        }

        callback?.onComplete()
    }

    override fun onDismiss() {
        callback?.onDismiss()
    }
}
