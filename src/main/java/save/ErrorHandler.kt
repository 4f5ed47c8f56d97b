/*
 * Builds annotation screen caches for PDF pages on the handler's looper, one task per what-1
 * message. handleMessage calls renderAnnotation, which makes a ScreenCache from the page model and
 * page bitmap and then rebuilds markers from the document's highlight and note refs. The cache is
 * posted to the UI thread when postResults is set and released otherwise. After each message, one
 * task is taken from taskMap under its lock and queued when no what-1 message is pending.
 */
package save

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.ArrayMap
import android.util.Size
import androidx.fragment.app.UiThreadTask
import app.dispatch.TaskRunnable
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import errors.ExceptionInfo
import screen.ScreenCache

class ErrorHandler(looper: Looper, val pdfView: AnnotationPDFView) :
    Handler(looper) {

    /**
     * Tasks waiting behind the current render; the map is also the lock used while draining.
     */
    val taskMap: ArrayMap<Int, AnnotationRenderTask> = ArrayMap()
    /**
     * When false, finished caches are released instead of being delivered to the view.
     */
    var postResults = false
    var currentTask: AnnotationRenderTask? = null
    /**
     * True only while renderAnnotation runs; if it throws, this stays true and currentTask stays
     * set.
     */
    var isRendering = false


    /**
     * Returns null when the page has no model; any exception from makeScreenCache is wrapped
     * together with the page index.
     */
    fun renderAnnotation(task: AnnotationRenderTask): ScreenCache? {
        val pv = pdfView
        val index = task.pageIndex
        val reader = pv.getPageModel(index)
        val bitmap = pv.getPageBitmap(index)
        val cache = if (reader != null) {
            try {
                reader.makeScreenCache(
                    bitmap,
                    task.zoom,
                    task.pageScreenRect,
                    task.displayableSize,
                    task.highQuality,
                    false
                )
            } catch (e: Exception) {
                // A failed render goes to handleMessage, which reports it to the view.
                throw ExceptionInfo(index, e)
            }
        } else {
            null
        }

        // Markers are rebuilt only after a cache was made; null highlight or note refs are passed
        // on as they are.
        if (cache != null) {
            val pdf = pv.pdfDocumentItem
            val highlights = pdf?.highlightRefs
            val notes = pv.pdfDocumentItem?.noteRefs
            reader?.buildMarkers(highlights, notes)
        }
        return cache
    }

    override fun handleMessage(message: Message) {
        val currentMessage = message.obj
        val task = currentMessage as? AnnotationRenderTask
        if (message.what == 1 && task != null) {
            try {
                isRendering = true
                currentTask = task
                val cache = renderAnnotation(task)
                isRendering = false
                currentTask = null

                if (cache != null) {
                    if (postResults) {
                        pdfView.post(UiThreadTask(6, this, task, cache))
                    } else {
                        cache.release()
                    }
                }
            } catch (error: ExceptionInfo) {
                // Render failures reach the UI thread with code 13.
                pdfView.post(TaskRunnable(this, 13, error))
            }
        }

        synchronized(taskMap) {
            if (taskMap.isNotEmpty() && !hasMessages(1)) {
                val key = taskMap.keys.firstOrNull() ?: return
                val task = taskMap[key] ?: return
                taskMap.remove(key)
                sendMessage(obtainMessage(1, task))
            }
        }
    }

    /**
     * The log string is carried with the task but not read in this handler.
     */
    inner class AnnotationRenderTask(
        val log: String,
        val zoom: Float,
        val pageIndex: Int,
        val pageScreenRect: RectF,
        val displayableSize: Size,
        val highQuality: Boolean
    )

    companion object {
        const val IDLE = 0
    }
}
