/*
 * Queues file downloads with the Android DownloadManager and keeps, under one lock, a map from
 * each request to the id the system assigned. enqueue fills that map and posts a poll task to a
 * background handler that is started on first use. removeDownload cancels a system download,
 * deletes its file and tells the listener. cancelPendingDownloads drains the map group by group
 * for system entries still pending. Like processCompleted, it then drops the posted poll task and
 * clears the scheduled flag, so the next enqueue posts again.
 */
package app.downloadmanager

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import java.io.File
import java.lang.ref.WeakReference

class SystemDownloader(context: WeakReference<Context>) {

    /**
     * The context's referent must still be alive here: if get() returns null, casting null to
     * DownloadManager throws and construction fails.
     */
    val downloadManager: DownloadManager =
        context.get()?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    var listener: DownloadListener? = null
    /**
     * Keyed by the data-class request, so two requests equal in every field share one entry and
     * the later system id replaces the earlier. Insertion order is kept, which decides what
     * takeNext returns; within this class every read and write happens inside synchronized(lock).
     */
    val pendingDownloads = mutableMapOf<DownloadRequest, Long>()
    @JvmField
    var handler: Handler? = null
    val lock: Any = Object()
    /**
     * Cleared by cancelPendingDownloads and processCompleted; enqueue posts the poll task only
     * while it is false.
     */
    var scheduled = false

    /**
     * Every download still pending cancels all pending entries of its group, not just its own.
     */
    fun cancelPendingDownloads() {
        val query = DownloadManager.Query().apply {
            setFilterByStatus(DownloadManager.STATUS_PENDING)
        }

        val cursor = downloadManager.query(query)
        // A pending row whose id is no longer in the map is skipped, for instance when an earlier
        // row's group already took it out.
        while (cursor.moveToNext()) {
            val downloadId = cursor.getLong(
                cursor.getColumnIndex(DownloadManager.COLUMN_ID)
            )

            val poll = synchronized(
                lock
            ) {
                pendingDownloads.entries.find { it.value == downloadId }
            }

            if (poll != null) {
                val groupId = poll.key.groupId
                val others = mutableListOf<Map.Entry<DownloadRequest, Long>>()

                synchronized(
                    lock
                ) {
                    // Iterating over a copy lets entries leave the live map inside the loop
                    // without a ConcurrentModificationException.
                    ArrayList(pendingDownloads.entries).forEach {
                        if (it.key.groupId == groupId) {
                            pendingDownloads.remove(it.key)
                            if (it.key != poll.key) others.add(it)
                        }
                    }
                }

                // System removal happens outside the lock: the other group members first and the
                // matched entry last, so its onDeleted is the group's final one.
                others.forEach { removeDownload(it) }
                removeDownload(poll)
            }
        }
        cursor.close()
        // After the scan one more entry, the earliest still in the map, is taken and removed
        // whatever its system status.
        takeNext()?.let {
            removeDownload(it)
        }
        // getHandler starts the handler thread if none exists yet, so this line can create one
        // even when nothing was ever posted.
        getHandler().removeCallbacks(pollTask)
        scheduled = false
    }

    fun enqueue(downloadRequestList: List<DownloadRequest>) {
        downloadRequestList.forEach {
            val file = File(it.destinationUrl)
            val request = DownloadManager.Request(Uri.parse(it.downloadUrl)).apply {
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                setDestinationUri(Uri.fromFile(file))
                setRequiresCharging(false)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }
            // The id is stored before onAdded fires, so a listener reacting to onAdded already
            // finds the request in the map.
            val downloadID = downloadManager.enqueue(request)
            synchronized(
                lock
            ) {
                pendingDownloads[it] = downloadID
            }
            listener?.onAdded(DownloadResponse(it.groupId,it.downloadUrl, it.destinationUrl, it.extras, downloadStatus = DownloadStatus.ADDED))
        }
        // A running pass sets scheduled and takes up entries added meanwhile, so no second pass is posted.
        if (!scheduled) {
            getHandler().post(pollTask)
        }
    }


    /**
     * The first call starts a HandlerThread and binds a handler to its looper; later calls return
     * that same handler.
     */
    fun getHandler(): Handler {
        if (handler == null) {
            val handlerThread = HandlerThread("DownloadHandlerThread").apply {
                start()
            }
            handler = Handler(handlerThread.looper)
        }
        return handler as Handler
    }

    /**
     * find { true } yields the first entry in insertion order, the oldest request still held; it
     * is removed before returning, and an empty map gives null.
     */
    fun takeNext(): Map.Entry<DownloadRequest, Long>? {
        synchronized((lock)) {
            return pendingDownloads.entries.find {
                true
            }?.also {
                pendingDownloads.remove(it.key)
            }
        }
    }

    /** Polls the enqueued downloads until each has finished or failed (androidx.activity.LayoutTaskRunnable case 11). */
    @SuppressLint("Range")
    private val pollTask: Runnable = androidx.activity.LayoutTaskRunnable(11, this)

    /**
     * Leaves pendingDownloads untouched, so callers take the entry out of the map first, as
     * cancelPendingDownloads and takeNext do.
     */
    fun removeDownload(map: Map.Entry<DownloadRequest, Long>) {
        downloadManager.remove(map.value)
        try {
            val file = File(map.key.destinationUrl)
            if (file.exists()) file.delete()
        } catch (e: Exception) {
            // removing the partial file is best effort
        }
        listener?.onDeleted(DownloadResponse(map.key.groupId,map.key.downloadUrl, map.key.destinationUrl, map.key.extras, downloadStatus = DownloadStatus.DELETED))
    }

    /** Ends polling: the queued poll pass is dropped and the next enqueue posts a new one. */
    fun processCompleted() {
        // Uses the field rather than getHandler, so no thread is started just to clear callbacks;
        // with no handler yet nothing happens.
        handler?.removeCallbacks(pollTask)
        scheduled = false
    }
}
