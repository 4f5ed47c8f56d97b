/*
 * Renders audio-sync page thumbnails on the handler's looper thread, one task per message.
 * handleMessage runs the message's task through processTask, which asks the page info whether
 * anything changed, renders, and stores the bitmap and snapshot back on the page. Afterwards it
 * takes one entry from taskMap and queues it only when no what-1 message is pending. cancelAll and
 * this draining both lock taskMap. Cancellation is checked before and after the render, so a
 * result that finishes after a cancel is dropped.
 */
package save

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.ArrayMap
import android.util.SizeF
import androidx.appcompat.app.TargetTaskRunnable
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import errors.ExceptionInfo

class AudioSyncRenderHandler(
    looper: Looper,
    val pdfView: AnnotationPDFView
) : Handler(
    looper
) {

    /**
     * Tasks waiting for the current render, keyed by an Int; entries are removed as they are sent,
     * and the map is also the lock for cancelling and draining.
     */
    val taskMap: ArrayMap<Int, AudioSyncRenderTask> =
        ArrayMap()
    /**
     * Set only while handleMessage runs a task, so cancelAll can flag the render in progress
     * through its token.
     */
    var currentTask: AudioSyncRenderTask? = null
    /**
     * When true, each successful render invalidates pdfView so the new thumbnail is drawn.
     */
    var shouldInvalidate: Boolean = false
    /**
     * Once cancelAll sets this, later messages skip processTask; nothing here resets it.
     */
    var cancelled: Boolean = false


    inner class AudioSyncRenderTask : Any {
        val audioKey: String
        val audioIds: List<String>?

        val cancelObj: CancelToken = CancelToken()
        val pageIndex: Int
        val thumbnailSize: SizeF
        val skipCheck: Boolean
        val timestamp: Long

        /**
         * The no-argument constructor always throws, so a usable task needs the full constructor.
         */
        constructor() : super() {
            this.audioKey = ""
            this.timestamp = 0
            this.pageIndex = 0
            this.thumbnailSize = SizeF(0f, 0f)
            this.audioIds = emptyList()
            this.skipCheck = false
            // Thrown from a function: a throw written in the constructor body makes the compiler
            // report the properties above as uninitialized.
            rejectEmptyTask()
        }

        private fun rejectEmptyTask(): Unit = throw NullPointerException()

        constructor(
            key: String,
            timestamp: Long,
            pageIndex: Int,
            size: SizeF,
            audioIds: ArrayList<String>?,
            skipCheck: Boolean
        ) : super() {
            this.audioKey = key
            this.timestamp = timestamp
            this.pageIndex = pageIndex
            this.thumbnailSize = size
            this.audioIds = audioIds
            this.skipCheck = skipCheck
        }
    }

    fun cancelAll() {
        synchronized(this.taskMap) {
            this.cancelled = true
            val currentTask = this.currentTask
            if (currentTask != null) currentTask.cancelObj.cancelled = true
            this.taskMap.clear()
        }
    }

    /**
     * Returns true only when a new thumbnail was stored on the page. It returns false for a
     * missing page model, a cancelled token, an unchanged page unless skipCheck is set, or a null
     * render.
     */
    fun processTask(task: AudioSyncRenderTask): Boolean {
        val pageIndex = task.pageIndex
        val model = pdfView.getPageModel(pageIndex) ?: return false

        val cancelObj = task.cancelObj
        if (cancelObj.cancelled) {
            return false
        }

        if (!task.skipCheck && !model.pageInfo.hasChanged(
                task.audioKey,
                task.timestamp,
                task.audioIds
            )
        ) {
            return false
        }

        val size = task.thumbnailSize
        android.util.Log.d("render Sync Thumb", String.format("process render - %f, %f", size.width, size.height))

        val result = model.pageInfo.renderThumbnail(
            task.audioKey,
            task.timestamp,
            task.thumbnailSize,
            task.audioIds
        ) ?: return false

        // Checked again because cancelAll may flag the token from another thread while
        // renderThumbnail runs.
        if (cancelObj.cancelled) {
            return false
        }

        // The render result pairs the bitmap (first) with the snapshot (second).
        model.pageInfo.snapshot = result.second
        model.pageInfo.bitmap = result.first
        System.currentTimeMillis()
        return true
    }

    override fun handleMessage(message: Message) {
        val task = message.obj as? AudioSyncRenderTask
        if (task != null) {
            try {
                currentTask = task
                // Short-circuits, so processTask is skipped when either the handler or the task is
                // cancelled.
                val checkCancelled = !cancelled && !task.cancelObj.cancelled
                val processed = checkCancelled && processTask(task)
                currentTask = null

                if (processed && shouldInvalidate) pdfView.invalidate()
            } catch (error: ExceptionInfo) {
                // An ExceptionInfo goes to the UI thread with code 19; currentTask stays set in
                // that case.
                pdfView.post(TargetTaskRunnable(this, 19, error))
            }
        }

        synchronized(taskMap) {
            // Sends one task per handled message, only when no what-1 message is waiting, so
            // queued tasks run one at a time in the map's key order.
            if (taskMap.isNotEmpty() && !hasMessages(1)) {
                val key = taskMap.keys.firstOrNull() ?: return
                val task = taskMap[key] ?: return
                taskMap.remove(key)
                sendMessage(obtainMessage(1, task))
            }
        }
    }

    companion object {
        const val IDLE = 0
    }
}
