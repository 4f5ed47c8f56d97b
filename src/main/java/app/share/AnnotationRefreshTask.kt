/*
 * Clears the handwriting objects of every page of the open document off the UI thread, then
 * reopens the document. run first passes the session's highlight and note links to the writing
 * fragment. It then walks the pages on an IO coroutine, emptying each cached page model, saving it
 * empty and deleting the document's image directories, and posts a progress toast per page to the
 * main thread. Only after the loop does a final main-thread coroutine reopen the document, show
 * the completion toast and refresh the activity. The page counter is a shared Ref.IntRef, so its
 * starting value comes from the caller.
 */
package app.share

import android.widget.Toast
import app.drawing.model.StoragePaths
import app.pagestore.PageCacheManager
import app.pagestore.PageModel
import app.pdf.session.PdfDocumentSession
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Runnable that clears the annotations of every page of the open document in the background,
 * reporting progress, and then reopens the document.
 */
internal class AnnotationRefreshTask(
    private val docState: PdfDocumentSession,
    private val activity: WritingViewActivity,
    private val annotations: List<DocumentPage>,
    private val pageIndex: Ref.IntRef,
    private val documentKey: String,
    private val annotationCount: Int,
) : Runnable {
    override fun run() {
        // Highlights go in first, then notes. A null source adds nothing, so the fragment can
        // receive an empty list.
        val update = arrayListOf<com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink>()
        docState.highlightRefs?.let { highlights ->
            update.addAll(highlights)
        }
        docState.noteRefs?.let { notes ->
            update.addAll(notes)
        }
        val fragment = activity.writingFragment
        // This runs synchronously on the thread running this Runnable, before any page is cleared.
        fragment?.applyReferences(update.toList())
        CoroutineScope(Dispatchers.IO).launch {
            annotations.forEach { annotation ->
                pageIndex.element += 1
                // The value is copied into a local so the main-thread toast shows this page's
                // number even after the loop has incremented the shared counter again. With the
                // counter starting at 0 and three pages, the toasts show 1, 2 and 3 against a
                // total of 3.
                val currentPage = pageIndex.element
                CoroutineScope(Dispatchers.Main).launch {
                    val progressTemplate =
                        activity.resources.getString(R.string.clear_all_annotations_processing_fmt)
                    val progress = String.format(
                        progressTemplate,
                        currentPage,
                        annotationCount,
                    )
                    activity.showToastMessage(progress)
                }
                val pageModel = PageCacheManager.getPageCache(documentKey, annotation.getKey())
                // Pages with no entry in the cache are not emptied or saved here.
                if (pageModel != null) {
                    pageModel.clear()
                    val pendingObjects = pageModel.pendingObjects
                    // These are cleared so no queued additions or removals survive alongside the
                    // emptied page.
                    pendingObjects.added.clear()
                    pendingObjects.removed.clear()
                    pageModel.thumbnail = null
                    pageModel.postThumbnail = null
                    pageModel.saveObjects(emptyList(), delete = false, isPending = true)
                }
                val imageDir = docState.document?.getAttachmentImageDir()
                if (imageDir != null) {
                    val imageDirFile = File(imageDir)
                    if (imageDirFile.exists()) {
                        imageDirFile.deleteRecursively()
                    }
                }
                // With documentsPath "/data/n" and key "k1", this builds "/data/n/Documents/k1".
                val imageDirForRemoval =
                    "%s/%s".format("%s/%s".format(StoragePaths.documentsPath, "Documents"), documentKey)
                val imageDirForRemovalFile = File(imageDirForRemoval)
                if (imageDirForRemovalFile.exists()) {
                    imageDirForRemovalFile.deleteRecursively()
                }
            }
            // This is launched only after every page has been processed, so the document is
            // reopened from its cleared state.
            CoroutineScope(Dispatchers.Main).launch {
                activity.writingFragment?.openDocumentKey(
                    docKey = documentKey,
                    page = null,
                    reset = false,
                )
                Toast.makeText(
                    activity,
                    R.string.toast_msg_clear_all_handwriting_annotations_deleted,
                    Toast.LENGTH_SHORT,
                ).show()
                WritingViewActivity.refreshOnUi(activity)
            }
        }
    }
}

/** Clear-all empties the cached page in memory first; the empty save below puts that on disk. */
private fun PageModel.clear() = reset()

/**
 * Clear-all's save: [objects] are what the page keeps (none), so every kind of object file of the
 * page is written anew from the emptied maps.
 */
@Suppress("UNUSED_PARAMETER")
private fun PageModel.saveObjects(objects: List<Any>, delete: Boolean, isPending: Boolean) =
    saveObjects(StoragePaths.documentObjectsPath(documentKey), pageKey, emptySet(), true)
