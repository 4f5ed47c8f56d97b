/*
 * Runs a batch of Drive file downloads through one shared Fetch instance and keeps a per-file
 * state map in step with Fetch's events. Each entry of `downloads` pairs a Drive file with its
 * state; enqueueDownloads turns READY entries, and DOWNLOADING entries that have stalled, into
 * Fetch requests made by buildRequest and handed to startDownloads. The listener added in init
 * marks entries DOWNLOADED or CANCELED, works out an overall percentage, and clears everything
 * once no entry is still pending. Loops over `downloads` and changes to it are done holding
 * `lock`, and `fetch` must exist before the first instance is built, which getInstance ensures.
 */
package app.download

import android.content.Context
import android.util.ArrayMap
import android.util.Log
import app.drive.GoogleDriveFile
import app.cloudsync.FeatureFlags
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchGroup
import com.tonyodev.fetch2.FetchGroupInfo
import com.tonyodev.fetch2.FetchGroupListener
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.database.DownloadInfo
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.DownloadBlockInfo
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.MutableExtras
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import java.io.File
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

class GDriveDownloadManager {
    /**
     * Group id stamped on every request by buildRequest; its default of 0 is the value onProgress
     * checks before refreshing progress times.
     */
    var groupId = 0

    /**
     * Highest overall percentage reported so far in this batch, so the figure never goes down;
     * null means no progress yet, and clearDownloads resets it to null.
     */
    var lastProgress: Double? = null
    /**
     * Monitor guarding `downloads`; it is shared by the listener callbacks, which run on Fetch's
     * threads, and by the enqueue and clear calls.
     */
    val lock: Any = Any()

    init {
        // Download listener of this manager, attached to the shared fetch so the download states below
        // follow its events.
        fetch.addListener(object : FetchGroupListener {
            // Time and value of the last progress log line; they throttle logging only and do not
            // affect the stored progress.
            var notityTime = 0L
            var notityDoubleVal = 0.0
            override fun onCompleted(
                groupId: Int,
                download: Download,
                fetchGroup: FetchGroup,
            ) {
                "download onCompleted : ${download.extras.getString("FILEID", "")}".LoggerForLog()
                // While disconnected, the completion is dropped, so the entry keeps its state and
                // a later enqueueDownloads pass may start it again.
                if(FeatureFlags.isDisconnected){
                    Log.d("okhttp sync", "Disconnected in onCompletedAction")
                    return
                }

                val fileId = download.extras.getString("FILEID", "")
                "GDrive notaro onCompleted - groupId $groupId fileid $fileId".LoggerForLog()
                // The matching entry is set to DOWNLOADED under the lock, and the "all done" check
                // runs in the same locked section so no other change can slip in between them.
                var isAllFinished = false
                synchronized(lock) {
                    // Matches on fileId, the value buildRequest stores under the FILEID extra, and
                    // stops at the first match.
                    for ((v, u) in downloads) {
                        if (v.fileId == fileId) {
                            u.status = DownloadState.DOWNLOADED
                            val fileSub = File(u.destFilePath)
                            "GDrive notaro onCompleted - fileLen ${fileSub.length()} fileName ${u.destFilePath}".LoggerForLog()
                            break
                        }
                    }
                    isAllFinished = downloads.all { (_, v) ->
                        (v.status == DownloadState.DOWNLOADED || v.status == DownloadState.CANCELED)
                    }
                }
                // Runs outside the lock; clearDownloads takes the lock itself when it empties the
                // map.
                if (isAllFinished) clearDownloads()
            }

            override fun onProgress(
                groupId: Int,
                download: Download,
                fetchGroup: FetchGroup,
            ) {
                // Progress values below 1, such as 0 or a negative value for an unknown size,
                // count as 1% so a started file always adds something.
                val progressValue = if (download.progress < 1) 1 else download.progress
                val fileId = download.extras.getString("FILEID", "")
                var completedCount = 0

                val size = downloads.size
                synchronized(lock) {
                    downloads.forEach { (_, downloadStatus) ->

                        if (downloadStatus.status == DownloadState.DOWNLOADED) completedCount++

                        if (groupId == 0)
                            // Only events from group 0 refresh the progress time, and they refresh
                            // it for every tracked entry, not just this download; enqueueDownloads
                            // uses this time to decide whether a download has stalled.
                            downloadStatus.lastestDownProgressTime = System.currentTimeMillis()
                    }
                }
                // Each file is worth an equal share of 100; for example, with 4 files, 1 finished
                // and this one at 50%, oneDown is 25 and the total is 25 + 12.5 = 37.5.
                val oneDown = (100.0).div(size)
                var downPrecent = oneDown.times(completedCount)
                val partialProgress: Double = ((progressValue / 100.0) * oneDown)
                downPrecent += partialProgress

                // Taking the max with lastProgress keeps the value from going down when the file
                // reporting progress changes.
                var givenValue = Math.max(
                    lastProgress ?: 0.0, downPrecent
                )
                (lastProgress ?: 0.0).let {
                    if (givenValue > it)
                        lastProgress = givenValue
                }

                val progressTime = System.currentTimeMillis()
                // Logs only when the value moved by more than 0.1 or more than 5 seconds have
                // passed since the last log line.
                if (Math.abs(givenValue - notityDoubleVal) > 0.1f || Math.abs(progressTime - notityTime) > 5 * 1000) {
                    "GDrive notaro - gr : $groupId , OnProgress : $completedCount, $progressValue / partial - $partialProgress :: $downPrecent".LoggerForLog()
                    notityTime = System.currentTimeMillis()
                    notityDoubleVal = givenValue
                }

            }

            override fun onQueued(groupId: Int, download: Download, fetchGroup: FetchGroup) {
                "download onQueued : ${download.extras.getString("FILEID", "")}".LoggerForLog()
            }
            override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}

            override fun onAdded(groupId: Int, download: Download, fetchGroup: FetchGroupInfo) { "download onAdded : ${download.extras.getString("FILEID", "")} - ${download.file}".LoggerForLog() }
            override fun onDownloadBlockUpdated(download: DownloadInfo, downloadBlock: DownloadBlockInfo, totalBlocks: Int) {}

            override fun onWaitingNetwork(download: Download, fetchGroup: FetchGroup) {}
            override fun onError(groupId: Int, download: Download, error: Error, throwable: Throwable?, fetchGroup: FetchGroup) {
                Log.e("CloudSyncGDrive", "onError")
                val fileId = download.extras.getString("FILEID", "")
                "canceled : ${download.id}".LoggerForLog()
                // The failed download is cancelled and Fetch is synced before the error work is
                // handed to a coroutine on the IO dispatcher, so this callback returns without
                // waiting for it.
                fetch.cancel(download.id)
                fetch.sync()
                CoroutineScope(Dispatchers.IO).launch { OnErrorActionCoroutine(error, throwable, this@GDriveDownloadManager, fileId, groupId, download) }
            }

            override fun onDownloadBlockUpdated(download: DownloadInfo, downloadBlock: DownloadBlockInfo, fetchGroup: FetchGroup) {}
            override fun onStarted(download: Download, downloadBlocks: MutableList<out DownloadBlock>, fetchGroup: FetchGroup) {}
            override fun onCompleted(download: Download, fetchGroup: FetchGroup) {}
            override fun onError(download: Download, error: Error, throwable: Throwable?) {}
            override fun onQueued(download: Download, fetchGroup: FetchGroup) {}
            override fun onCancelled(download: Download, fetchGroup: FetchGroup) {
                val fileId = download.extras.getString("FILEID", "")
                // Matches on the file id rather than fileId, unlike onCompleted; iterates under
                // the lock.
                synchronized(lock) {
                    downloads.forEach { (key, value) ->
                        if (key.id == fileId) value.status = DownloadState.CANCELED
                    }
                }
            }
            override fun onWaitingNetwork(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {}
            override fun onRemoved(download: Download) {}
            override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}
            override fun onResumed(download: Download) {}
            override fun onPaused(download: Download) {}
            override fun onDeleted(download: Download) {}
            override fun onAdded(download: Download) {}
            override fun onWaitingNetwork(download: Download) {}
            override fun onCompleted(download: Download) {}
        })
    }

    var downloads: ArrayMap<GoogleDriveFile, GDriveDownloadStatus> = ArrayMap()
    enum class DownloadState(val value: Int) {
        READY(0), DOWNLOADING(1), DOWNLOADED(2), CANCELED(3)
    }

    data class GDriveDownloadStatus(
        val groupId: Int,
        var status: DownloadState,
        val destFilePath: String?,
        var lastestDownProgressTime: Long,
    )

    /** Adds a line to the download log. */
    fun log(message: String) = message.LoggerForLog()

    /**
     * Removes every download from fetch and resets the tracked state.
     */
    fun clearDownloads() {
        "clear dnm".LoggerForLog()
        /**
         * Every Fetch download is removed before the map is emptied, so a late event finds no
         * entry to change.
         */
        fetch.getAllDownloads().forEach { download ->
            fetch.remove(download.id)
        }
        synchronized(lock) {
            downloads.clear()
        }
        /**
         * Sets the limit back to 5, the same value createFetch starts with.
         */
        fetch.setDownloadConcurrentLimit(5)
        fetch.sync()

        /**
         * Reset so the next batch's percentage starts from zero instead of being held up by the
         * old maximum.
         */
        lastProgress = null
    }

    fun enqueueDownloads(
        token: String,
        maxDownloadLimitPerToken: Int,
        isAllFailed: Boolean,
    ) {
        // Counts requests started in this call; reaching maxDownloadLimitPerToken ends the whole
        // call through the non-local return inside forEach.
        var downloadCount = 0
        "notaro : enque Download checker".LoggerForLog()
        var haveDownload = false
        synchronized(lock) {
            downloads.forEach { (t, u) ->
                if (u.status == DownloadState.READY) {
                    "notaro : enqueDownlaod Ready status : ${t.fileId}".LoggerForLog()
                    val downloadHolder = RequestListHolder()
                    val request = buildRequest(
                        token, t.id, u.destFilePath
                    )
                    u.apply {
                        status = DownloadState.DOWNLOADING
                        lastestDownProgressTime = System.currentTimeMillis()
                    }
                    downloadHolder.requests = arrayListOf(request)
                    val downloadList = arrayListOf(downloadHolder)

                    // Each file goes into its own holder with one request, so the distinct-file
                    // check in startDownloads only ever sees a single request here.
                    startDownloads(downloadList)
                    downloadCount++
                    if (downloadCount >= maxDownloadLimitPerToken) {
                        "notaro : enque Download checker download start : $downloadCount".LoggerForLog()
                        return
                    }
                }
            }

            // Second pass: with room left, DOWNLOADING entries that look stalled are started
            // again.
            if (downloadCount < maxDownloadLimitPerToken) {
                val ms = System.currentTimeMillis()
                downloads.forEach { (t, u) ->
                    val lastProgressTime = u.lastestDownProgressTime
                    if (u.status == DownloadState.DOWNLOADING) {
                        "notaro : enqueDownlaod Downloading status : ${t.fileId}".LoggerForLog()
                        // Restart downloads without progress for too long; a forced run restarts them all.
                        val throttleMs = ms - lastProgressTime
                        // An entry is skipped unless isAllFailed is true, more than 7 minutes have
                        // passed, or more than 1 minute has passed and nothing else was started
                        // yet; for example, at 3 minutes it restarts only if downloadCount is
                        // still 0, so after one restart the others need over 7 minutes.
                        if (throttleMs <= 1000 * 60 * 7 && (throttleMs <= 1000 * 60 || downloadCount != 0) && !isAllFailed) {
                            return@forEach
                        }
                        downloadCount++

                        val downloadHolder = RequestListHolder()
                        val request = buildRequest(
                            token, t.id, u.destFilePath
                        )
                        u.apply {
                            status = DownloadState.DOWNLOADING
                            lastestDownProgressTime = System.currentTimeMillis()
                        }
                        downloadHolder.requests = arrayListOf(request)
                        "notaro : enqueDownlaod Request 2".LoggerForLog()
                        val downloadList = arrayListOf(downloadHolder)

                        startDownloads(downloadList)

                        if (downloadCount >= maxDownloadLimitPerToken) {
                            "notaro : enque Download checker download start downloading : $downloadCount".LoggerForLog()
                            return
                        }
                    }
                }
            }

            "notaro : enque Download checker download end #### : $downloadCount checker : ${downloads.size}".LoggerForLog()
            // If nothing was started, the batch is cleared only when every entry is DOWNLOADED or
            // CANCELED; clearDownloads is called while holding the lock, which it can take again
            // because Java monitors are reentrant.
            if (downloadCount == 0) {
                for ((t, u) in downloads) {
                    if (u.status == DownloadState.DOWNLOADED || u.status == DownloadState.CANCELED) {

                    } else {
                        "notaro not Completed : ${t.fileId} / ${u.destFilePath} :${u.status}".LoggerForLog()
                        haveDownload = true
                        break
                    }
                }
                if (haveDownload.not()) {
                    "notaro : no have Download".LoggerForLog()
                    clearDownloads()
                }
            }
        }
    }

    fun startDownloads(downloadGroups: ArrayList<RequestListHolder>) {
        downloadGroups.forEach {
            val downloadErrorHandler = DownloadErrorHandler(this)
            val requests = it.requests
            "start downloads : ${requests.size}".LoggerForLog()
            if (requests.size > 0) {

                // Counts destination files used by exactly one request; for example, files a, a, b
                // group to {a:2, b:1}, giving 1, which differs from 3.
                val distinct =
                    requests.groupBy { it.file }.filter { it.value.size == 1 }.keys.size
                if (distinct != requests.size) {
                    "ENQUEUED_REQUESTS_ARE_NOT_DISTINCT".LoggerForLog()
                    // The handler ignores its message, so a holder with a shared destination or no
                    // requests is skipped without being queued.
                    return@forEach downloadErrorHandler("ENQUEUED_REQUESTS_ARE_NOT_DISTINCT")
                }

                fetch.enqueue(requests) { }

            } else downloadErrorHandler("download item is empty")
        }
    }

    fun buildRequest(token: String, fileId: String, filePath: String?): Request {
        // alt=media makes Drive return the file content instead of its metadata; the address is
        // the Drive one the app is set to.
        val url = DriveApiFactory.driveBaseUrl() + "drive/v3/files/" + fileId + "?alt=media"
        val request = Request(url, filePath)
        request.groupId = groupId
        // The FILEID extra is what every listener callback reads back to tie a Fetch event to its
        // entry in `downloads`.
        val extras = MutableExtras()
        extras.putString("FILEID", fileId)
        request.extras = extras
        request.addHeader("Authorization", "Bearer $token")
        return request
    }

    /**
     * This companion to only manage the static values.
     *
     * ex. : Static Properties.
     */
    companion object {

        /**
         * Double-checked locking: the volatile instance lets the check outside the lock see a
         * fully built manager.
         */
        @Volatile
        var instance: GDriveDownloadManager? = null
        lateinit var fetch: Fetch

        fun getInstance(_context: Context): GDriveDownloadManager? {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // fetch has to be set first because the constructor's init block adds its
                        // listener to fetch.
                        fetch = createFetch(context = _context)

                        // must be set after the fetch instance successfully load
                        instance = GDriveDownloadManager()
                    }
                }
            }
            return instance
        }

        /**
         * Creates the Fetch instance with its own okhttp3 client.
         * */
        fun createFetch(context: Context) =

            FetchConfiguration.Builder(context).apply {

                setDownloadConcurrentLimit(5)

                // Uses its own client: 100 s read and 40 s connect timeouts, no cache, redirects
                // followed, no automatic retry on connection failure, and a cookie jar that
                // accepts every cookie.
                val okHttpClient =
                    OkHttpClient.Builder().readTimeout(100000, TimeUnit.MILLISECONDS)
                        .connectTimeout(40000, TimeUnit.MILLISECONDS)
                        .cache(null)
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .retryOnConnectionFailure(false).run {

                            val cm = CookieManager()
                            cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
                            cookieJar(JavaNetCookieJar(cm))
                                .build()

                        }

                // The SEQUENTIAL type makes each file download as a single stream instead of in
                // parallel parts.
                setDownloader(OkHttpDownloader(okHttpClient, Downloader.FileDownloaderType.SEQUENTIAL))

                // The namespace keeps this Fetch instance's download records apart from those of
                // other Fetch instances in the app.
                setNamespace("GDDManagerDeprecated")

            }.build().let {
                Fetch.getInstance(it)
            }
    }
}

/** Writes the text to the Drive download log. */
internal fun String.LoggerForLog() {
    // Every download log line shares the GDriveDownload tag, so one filter shows them all.
    Log.d("GDriveDownload", this)
}
