/*
 * Queues a save of one page's cover and post thumbnails on SaveManager's file handler and reacts
 * to the outcome. run skips cancelled tasks, missing pages and recycled bitmaps. It then sends the
 * save message, or parks the task by page key when such a message is already pending. On success,
 * DocumentChangeListener asks the activity's state to save the page when the document matches, and
 * it may queue a cached-thumbnail save for a cover page. Both outcomes clear the page, so a later
 * run does nothing.
 */
package save

import android.content.Context
import android.util.Log
import app.document.core.DocumentManager
import app.pagestore.PageModel
import app.writing.listeners.PageAnnotationManager as DocumentState
import com.belvirix.flexcilnote.activities.WritingViewActivity

class ThumbnailSaveTask(
    context: Context,
    pageModel: PageModel?
) : Runnable {


    override fun run() {
        if (cancelled) {
            return
        }

        val pageModel = this.page ?: return
        val coverBitmap = pageModel.thumbnail
        val postBitmap = pageModel.postThumbnail
        // A recycled bitmap cannot be saved, so the whole task is dropped; null bitmaps still
        // pass.
        if (coverBitmap?.isRecycled == true || postBitmap?.isRecycled == true) {
            return
        }

        // Without a handler nothing is queued and the callback never fires.
        val handler =
            SaveManager.handler ?: return
        val documentKey = pageModel.documentKey
        val pageKey = pageModel.pageKey
        val task = FileTaskHandler.AnnotationThumbnailsSaveFileTask(
            documentKey,
            pageKey, null, coverBitmap, null, postBitmap, callback
        )
        // While such a message is pending, tasks are parked by page key, so the latest task for
        // a page replaces any earlier one still waiting.
        if (handler.hasMessages(FileTaskHandler.SAVE_ATTACHMENT_THUMBNAILS_TASK)) {
            synchronized(handler.pendingAnnotationSaves) {
                val containsKey = handler.pendingAnnotationSaves.containsKey(task.pageKey)
                if (containsKey) {
                    Log.d(
                        "thumbnailsave",
                        String.format("cancel Task pagekey: %s", task.pageKey)
                    )
                    handler.pendingAnnotationSaves.remove(task.pageKey)
                }
                handler.pendingAnnotationSaves[task.pageKey] = task
            }
        } else {
            handler.sendMessage(handler.obtainMessage(FileTaskHandler.SAVE_ATTACHMENT_THUMBNAILS_TASK, task))
        }
    }

    /**
     * Non-null only when the context is a WritingViewActivity.
     */
    val documentManager: DocumentState? =
        (context as? WritingViewActivity)?.audioRecordingState
    var page: PageModel? = pageModel
    val callback = DocumentChangeListener()
    var cancelled: Boolean = false


    inner class DocumentChangeListener : SaveCallback {

        override fun onSuccess() {

            // saveDocument is called only when the activity's document id equals the page's
            // document key.
            if (this@ThumbnailSaveTask.page != null && this@ThumbnailSaveTask.documentManager !== null) {
                if (this@ThumbnailSaveTask.documentManager.documentId == this@ThumbnailSaveTask.page!!.documentKey) {
                    this@ThumbnailSaveTask.documentManager.saveDocument(this@ThumbnailSaveTask.page!!.pageKey)
                }
            }

            val documentKey = this@ThumbnailSaveTask.page?.documentKey
            if (documentKey != null) {
                val copy = String(documentKey.toCharArray())
                // A cached thumbnail save is queued only when refreshThumbnailIfCover returns true
                // for this page.
                if (DocumentManager.refreshThumbnailIfCover(
                        copy,
                        this@ThumbnailSaveTask.page?.pageKey
                    )
                ) {
                    SaveManager.handler?.queueCachedThumbnailSave(copy)
                }
            }
            // The page is cleared on success and on failure alike.
            this@ThumbnailSaveTask.page = null
        }

        override fun onFailure() {
            this@ThumbnailSaveTask.page = null
        }
    }
}
