// Stand-in for Android's download service, the system process behind android.app.DownloadManager,
// which Robolectric does not run (its own shadow only records the requests). Registered as a
// Robolectric shadow in src/test/resources/robolectric.properties. Each enqueued request is
// fetched over HTTP on its own thread into the request's destination file; query() reports status,
// reason and byte counts as the service does, and remove() forgets a download.
package downloadservice

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

@Implements(DownloadManager::class)
class ShadowDownloadService {
    private class Download(val uri: Uri, val destination: Uri?) {
        @Volatile var status = DownloadManager.STATUS_PENDING
        @Volatile var reason = 0
        @Volatile var bytesSoFar = 0L
        @Volatile var totalSize = -1L
    }

    @Implementation
    fun enqueue(request: DownloadManager.Request): Long {
        val id = nextId.incrementAndGet()
        val download = Download(field(request, "mUri") as Uri, field(request, "mDestinationUri") as Uri?)
        downloads[id] = download
        Thread({ fetch(download) }, "download-$id").apply { isDaemon = true }.start()
        return id
    }

    @Implementation
    fun remove(vararg ids: Long): Int = ids.count { downloads.remove(it) != null }

    @Implementation
    fun query(query: DownloadManager.Query): Cursor {
        val ids = field(query, "mIds") as LongArray?
        val statusFlags = field(query, "mStatusFlags") as Int?
        val cursor = MatrixCursor(arrayOf(
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI
        ))
        // Rows come out in ascending id order with only these seven columns. Android's query
        // orders by last modification, newest first, and its cursor offers more columns.
        for ((id, d) in downloads.entries.sortedBy { it.key }) {
            if (ids != null && id !in ids) continue
            if (statusFlags != null && d.status and statusFlags == 0) continue
            cursor.addRow(arrayOf<Any?>(id, d.status, d.reason, d.bytesSoFar, d.totalSize, d.uri.toString(), d.destination?.toString()))
        }
        return cursor
    }

    private fun fetch(d: Download) {
        try {
            val connection = URL(d.uri.toString()).openConnection() as HttpURLConnection
            d.status = DownloadManager.STATUS_RUNNING
            if (connection.responseCode !in 200..299) {
                // The service reports the HTTP status as the failure reason.
                d.reason = connection.responseCode
                d.status = DownloadManager.STATUS_FAILED
                return
            }
            d.totalSize = connection.contentLengthLong
            val file = File(d.destination?.path ?: throw IllegalStateException("no destination"))
            file.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        d.bytesSoFar += n
                    }
                }
            }
            d.status = DownloadManager.STATUS_SUCCESSFUL
        } catch (e: Exception) {
            d.reason = DownloadManager.ERROR_UNKNOWN
            d.status = DownloadManager.STATUS_FAILED
        }
    }

    companion object {
        private val nextId = AtomicLong()
        private val downloads = ConcurrentHashMap<Long, Download>()

        private fun field(owner: Any, name: String): Any? =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
    }
}
