// Stand-in for com.tonyodev.fetch2:fetch2 (Fetch), which no registry here serves. Downloading is
// handed to OkHttp: each queued request's url is written to its file, at most the concurrent limit
// at a time, and listeners hear added, queued, started, progress, completed, error, cancelled,
// removed and deleted on the main thread.
package com.tonyodev.fetch2

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.tonyodev.fetch2.database.DownloadInfo
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.DownloadBlockInfo
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.Call
import okhttp3.OkHttpClient
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

class Fetch private constructor(configuration: FetchConfiguration) {

    /**
     * Only an OkHttpDownloader's client is taken, and any other downloader in the configuration is
     * ignored. Fetch2 downloads through whichever downloader is set.
     */
    private val client: OkHttpClient = (configuration.downloader as? OkHttpDownloader)?.client ?: OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "Fetch-" + configuration.namespace).apply { isDaemon = true }
    }
    private val listeners = CopyOnWriteArraySet<FetchListener>()

    // Everything below is guarded by lock.
    private val lock = Any()
    /**
     * Downloads are kept only in memory and vanish with the process, unlike Fetch2, which stores
     * them in a database.
     */
    private val downloads = LinkedHashMap<Int, DownloadInfo>()
    private val requests = HashMap<Int, Request>()
    private val queue = ArrayDeque<Int>()
    private val running = HashMap<Int, Transfer>()
    private val stopping = mutableListOf<Transfer>()
    private var concurrentLimit = configuration.concurrentLimit

    /** One run of one download; a stopped transfer no longer reports anything. */
    private class Transfer {
        @Volatile var call: Call? = null
        var future: Future<*>? = null
    }

    fun addListener(listener: FetchListener): Fetch {
        listeners.add(listener)
        return this
    }

    fun removeListener(listener: FetchListener): Fetch {
        listeners.remove(listener)
        return this
    }

    fun getListenerSet(): Set<FetchListener> = HashSet(listeners)

    /** Queues the requests; one with the same url and file as an existing download replaces it. */
    fun enqueue(requests: List<Request>, func: Func<List<Download>>? = null): Fetch {
        val added = synchronized(lock) {
            requests.map { request ->
                val id = request.id
                stopTransfer(id)
                queue.remove(id)
                val info = DownloadInfo(id, request.url, request.file, request.groupId, request.extras.copy())
                info.status = Status.ADDED
                downloads[id] = info
                this.requests[id] = request
                info
            }
        }
        for (info in added) {
            emit(info) { l, d, g ->
                l.onAdded(d)
                (l as? FetchGroupListener)?.onAdded(d.group, d, g)
            }
            synchronized(lock) {
                info.status = Status.QUEUED
                queue.addLast(info.id)
            }
            emit(info) { l, d, g ->
                l.onQueued(d, false)
                (l as? FetchGroupListener)?.run {
                    onQueued(d.group, d, g)
                    onQueued(d, g)
                }
            }
        }
        func?.let { callback ->
            val snapshot = synchronized(lock) { added.map { it.copy() } }
            mainHandler.post { callback.call(snapshot) }
        }
        startQueued()
        return this
    }

    fun getAllDownloads(): List<Download> = synchronized(lock) { downloads.values.map { it.copy() } }

    fun setDownloadConcurrentLimit(limit: Int): Fetch {
        require(limit >= 0) { "Concurrent limit cannot be less than 0" }
        synchronized(lock) { concurrentLimit = limit }
        startQueued()
        return this
    }

    /** Stops a queued or running download; its file keeps what was written so far. */
    fun cancel(id: Int): Fetch {
        val info = synchronized(lock) {
            downloads[id]?.takeIf { it.status == Status.ADDED || it.status == Status.QUEUED || it.status == Status.DOWNLOADING }
                ?.also {
                    queue.remove(id)
                    stopTransfer(id)
                    it.status = Status.CANCELLED
                }
        } ?: return this
        emit(info) { l, d, g ->
            l.onCancelled(d)
            (l as? FetchGroupListener)?.onCancelled(d, g)
        }
        startQueued()
        return this
    }

    /** Forgets a download but leaves its file. */
    fun remove(id: Int): Fetch {
        val info = forget(id, Status.REMOVED) ?: return this
        emit(info) { l, d, g ->
            l.onRemoved(d)
            (l as? FetchGroupListener)?.onRemoved(d, g)
        }
        startQueued()
        return this
    }

    /** Forgets a download and deletes its file. */
    fun delete(id: Int): Fetch {
        val info = forget(id, Status.DELETED) ?: return this
        File(info.file).delete()
        emit(info) { l, d, g ->
            l.onDeleted(d)
            (l as? FetchGroupListener)?.onDeleted(d.group, d, g)
        }
        startQueued()
        return this
    }

    fun deleteGroup(id: Int): Fetch {
        val ids = synchronized(lock) { downloads.values.filter { it.group == id }.map { it.id } }
        ids.forEach { delete(it) }
        return this
    }

    /**
     * Waits until the transfers of cancelled, removed or deleted downloads have stopped writing to
     * their files. Must not be called from a download's own callback thread pool.
     */
    fun sync(): Fetch {
        val pending = synchronized(lock) { stopping.toList().also { stopping.clear() } }
        for (transfer in pending) {
            try {
                transfer.future?.get()
            } catch (e: ExecutionException) {
                // The transfer's own failure was already reported through onError.
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }
        return this
    }

    private fun forget(id: Int, status: Status): DownloadInfo? = synchronized(lock) {
        downloads.remove(id)?.also {
            requests.remove(id)
            queue.remove(id)
            stopTransfer(id)
            it.status = status
        }
    }

    // Caller holds lock.
    private fun stopTransfer(id: Int) {
        running.remove(id)?.let { transfer ->
            transfer.call?.cancel()
            stopping.add(transfer)
        }
    }

    private fun startQueued() {
        synchronized(lock) {
            // Downloads start without any connectivity check, unlike Fetch2, which keeps them
            // waiting until the request's network type is available. So onQueued always reports no
            // network wait.
            while (running.size < concurrentLimit && queue.isNotEmpty()) {
                val id = queue.removeFirst()
                val info = downloads[id] ?: continue
                val request = requests[id] ?: continue
                val transfer = Transfer()
                info.status = Status.DOWNLOADING
                running[id] = transfer
                transfer.future = executor.submit { run(info, request, transfer) }
            }
        }
    }

    private fun isCurrent(info: DownloadInfo, transfer: Transfer) = synchronized(lock) { running[info.id] === transfer }

    private fun run(info: DownloadInfo, request: Request, transfer: Transfer) {
        try {
            emit(info) { l, d, g ->
                l.onStarted(d, listOf(block(d)), 1)
                (l as? FetchGroupListener)?.onStarted(d, mutableListOf(block(d)), g)
            }
            val httpRequest = okhttp3.Request.Builder().url(request.url).apply {
                request.headers.forEach { (key, value) -> addHeader(key, value) }
            }.build()
            val call = client.newCall(httpRequest)
            transfer.call = call
            if (!isCurrent(info, transfer)) return
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    val error = if (response.code == 404) Error.HTTP_NOT_FOUND else Error.REQUEST_NOT_SUCCESSFUL
                    fail(info, transfer, error, IOException("HTTP " + response.code + " for " + request.url))
                    return
                }
                val body = response.body
                if (body == null) {
                    fail(info, transfer, Error.EMPTY_RESPONSE_FROM_SERVER, null)
                    return
                }
                val file = File(request.file)
                file.parentFile?.mkdirs()
                val startedAt = SystemClock.elapsedRealtime()
                var lastReport = 0L
                synchronized(lock) {
                    info.total = body.contentLength()
                    info.downloaded = 0L
                }
                // Each run rewrites the file from its first byte. Fetch2 resumes a partly written
                // file with a range request when the server allows it.
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            synchronized(lock) { info.downloaded += read }
                            if (!isCurrent(info, transfer)) return
                            val now = SystemClock.elapsedRealtime()
                            if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                                lastReport = now
                                reportProgress(info, now - startedAt)
                            }
                        }
                    }
                }
                val done = synchronized(lock) {
                    if (running[info.id] !== transfer) return
                    running.remove(info.id)
                    if (info.total < 0) info.total = info.downloaded
                    info.status = Status.COMPLETED
                    info
                }
                reportProgress(done, SystemClock.elapsedRealtime() - startedAt)
                emit(done) { l, d, g ->
                    l.onCompleted(d)
                    (l as? FetchGroupListener)?.run {
                        onCompleted(d.group, d, g)
                        onCompleted(d, g)
                    }
                }
            }
        } catch (e: IOException) {
            val error = when (e) {
                is SocketTimeoutException -> Error.CONNECTION_TIMED_OUT
                is UnknownHostException -> Error.UNKNOWN_HOST
                else -> Error.UNKNOWN_IO_ERROR
            }
            fail(info, transfer, error, e)
        } catch (e: RuntimeException) {
            fail(info, transfer, Error.UNKNOWN, e)
        } finally {
            synchronized(lock) {
                if (running[info.id] === transfer) running.remove(info.id)
            }
            startQueued()
        }
    }

    private fun reportProgress(info: DownloadInfo, elapsedMs: Long) {
        val (downloaded, total) = synchronized(lock) { info.downloaded to info.total }
        val bytesPerSecond = if (elapsedMs > 0) downloaded * 1000 / elapsedMs else 0L
        val eta = if (total > 0 && bytesPerSecond > 0) (total - downloaded) * 1000 / bytesPerSecond else -1L
        emit(info) { l, d, g ->
            l.onDownloadBlockUpdated(d, block(d), 1)
            l.onProgress(d, eta, bytesPerSecond)
            (l as? FetchGroupListener)?.run {
                onDownloadBlockUpdated(d, block(d), g)
                onProgress(d.group, d, g)
            }
        }
    }

    // A stopped transfer's failure is the cancel itself, which was already reported.
    private fun fail(info: DownloadInfo, transfer: Transfer, error: Error, throwable: Throwable?) {
        synchronized(lock) {
            if (running[info.id] !== transfer) return
            running.remove(info.id)
            info.status = Status.FAILED
            info.error = error
        }
        emit(info) { l, d, g ->
            l.onError(d, error, throwable)
            (l as? FetchGroupListener)?.onError(d.group, d, error, throwable, g)
        }
    }

    private fun block(download: DownloadInfo) = DownloadBlockInfo(download.id, 0, download.downloaded)

    /** Posts one event with a copy of the download as it is now and a snapshot of its group. */
    private fun emit(info: DownloadInfo, event: (FetchListener, DownloadInfo, FetchGroupInfo) -> Unit) {
        val (download, group) = synchronized(lock) {
            val copy = info.copy()
            val members: List<Download> = downloads.values.filter { it.group == copy.group }.map { it.copy() }
            copy to FetchGroupInfo(copy.group, members)
        }
        mainHandler.post { listeners.forEach { event(it, download, group) } }
    }

    companion object Impl {
        private const val BUFFER_SIZE = 8192
        /**
         * Fixed, whatever progress reporting interval the configuration sets; Fetch2 uses that
         * setting.
         */
        private const val PROGRESS_INTERVAL_MS = 300L
        private val instances = HashMap<String, Fetch>()

        /** One instance per namespace, so every caller of a namespace shares its queue and listeners. */
        @JvmStatic
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = synchronized(instances) {
            instances.getOrPut(fetchConfiguration.namespace) { Fetch(fetchConfiguration) }
        }
    }
}
