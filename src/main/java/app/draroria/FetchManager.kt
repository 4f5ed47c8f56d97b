/*
 * Runs course downloads through the Fetch library one group at a time and turns Fetch's per-group
 * callbacks into FetchCallback events. A process-wide instance shares one fetch and holds a list
 * of groups; startNextGroup enqueues the head group's downloads once, guarded by its started flag.
 * Each download carries extras with its index in the group, the group's last index and a category
 * position. When the download at the last index completes, fails or is deleted, the listener hears
 * about the whole group. The group then leaves the list and the next one starts. Progress is
 * folded into one percentage for the group.
 */
package app.draroria

import android.content.Context
import com.tonyodev.fetch2.FetchConfiguration

import android.util.Log
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchGroup
import com.tonyodev.fetch2.FetchGroupInfo
import com.tonyodev.fetch2.FetchGroupListener
import com.tonyodev.fetch2.database.DownloadInfo
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.DownloadBlockInfo
import com.tonyodev.fetch2core.Extras
import kotlin.math.roundToInt

class FetchManager {
    var listener: FetchCallback? = null
    /**
     * Guards groups and each group's started flag in removeGroup and startNextGroup.
     */
    val lock: Any = Object()

    /**
     * Kept in start order: the first element is the group startNextGroup works on.
     */
    val groups = arrayListOf<DownloadGroup>()

    companion object Instance {

        @Volatile
        private var instance: FetchManager? = null

        lateinit var fetch: Fetch

        private var initialized = false

        /**
         * The one manager of course downloads; the shared [fetch] is built on first use, one
         * download at a time so a course's files finish in order.
         */
        fun getInstance(context: Context): FetchManager? = synchronized(this) {
            // Only the first call builds fetch, from that call's context; later calls reuse it and
            // their context is not used.
            if (!initialized) {
                val config = FetchConfiguration.Builder(context.applicationContext)
                    .setNamespace("DMCDownload")
                    .setDownloadConcurrentLimit(1)
                    .build()
                fetch = Fetch.getInstance(config)
                initialized = true
            }
            // The first call creates the manager and later ones return the same object, so a
            // manager always comes back despite the nullable type.
            instance ?: FetchManager().also { instance = it }
        }
    }

    /**
     * True when any group in the list has this id.
     */
    fun hasGroup(groupId: Int): Boolean = synchronized(groups) {
        groups.firstOrNull {
            it.groupId == groupId
        }?.let { true } ?: false
    }

    /**
     * Removes only the first group with this id; with no match the list is unchanged.
     */
    fun removeGroup(groupId: Int) {
        synchronized(lock) {
            groups.firstOrNull {
                it.groupId == groupId
            }?.let {
                groups.remove(it)
            }
        }
    }

    /**
     * Only the group-aware onProgress, onQueued, onDeleted, onError, onCompleted and onAdded reach
     * the listener; every other callback just logs or does nothing.
     */
    val fetchListener = object : FetchGroupListener {

        override fun onDownloadBlockUpdated(download: DownloadInfo, downloadBlock: DownloadBlockInfo, groupId: Int) {
        }

        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, groupId: Int) {
        }

        override fun onProgress(groupId: Int, download: Download, fetchGroup: FetchGroup) {
            // A progress below 1 is raised to 1, so the current item never adds a zero or negative
            // share.
            val progress = download.progress.let {
                if (it < 1) {
                    1
                } else it
            }

            val downloadExtras: Extras = download.extras
            val currentIdx: Int =
                downloadExtras.getInt("EXTRA_CURRENT_INDEX", -1)
            val lastIdx: Int =
                downloadExtras.getInt("EXTRA_LAST_INDEX", 100)
            val categoryPosition: Int =
                downloadExtras.getInt("EXTRA_CATEGORY_POSITION", -1)
            val itemPercent: Double = progress / 100.0
            // Each item's share of 100. Without the extras, the defaults give 100 / 101 and a
            // current index of -1, so the result sits at or below 0.
            val groupCount: Double = 100.0 / (lastIdx + 1)
            // share of the whole group that the current item's progress stands for
            val itemProgress = itemPercent * groupCount
            // Items before the current one are counted as done. With lastIdx 4 each item is worth
            // 20; current index 2 at 50% gives 2 * 20 + 10 = 50. The done part is counted whole,
            // so the result grows smoothly between items.
            val result = currentIdx * groupCount + itemProgress

            // The last item at 100% gives exactly 100, for example with lastIdx 4: 4 * 20 + 20.
            // The rounded value goes out with the category position, -1 when absent.
            listener?.onProgress(categoryPosition, groupId, download, result.roundToInt())
        }

        override fun onRemoved(download: Download, fetchGroup: FetchGroup) {
            Log.e("DMC", "onRemoved")
        }

        override fun onQueued(groupId: Int, download: Download, fetchGroup: FetchGroup) {
            Log.d("DMC", "onQueued $groupId ${download.id}")
            val downloadExtras: Extras = download.extras
            val categoryPosition: Int =
                downloadExtras.getInt("EXTRA_CATEGORY_POSITION", -1)

            // Only the download itself reaches the listener here.
            listener?.onQueued(download)
        }

        override fun onDeleted(groupId: Int, download: Download, fetchGroup: FetchGroup) {
            Log.e("DMC", "onDeleted")

            val downloadExtras: Extras = download.extras
            val currentIdx: Int = downloadExtras.getInt("EXTRA_CURRENT_INDEX", -1)

            val lastIdx: Int = downloadExtras.getInt("EXTRA_LAST_INDEX", 100)


            val categoryPosition: Int =
                downloadExtras.getInt("EXTRA_CATEGORY_POSITION", -1)

            // Deleting an earlier item is only logged; the group ends only when the item at the
            // last index is deleted.
            if (currentIdx == lastIdx) {
                listener?.onGroupDeleted(categoryPosition, groupId)
                // The deleted group is removed from the list, so startNextGroup picks up the new
                // head rather than this deleted group.
                removeGroup(groupId)
                startNextGroup()
            }
        }

        override fun onCancelled(download: Download, fetchGroup: FetchGroup) {
            Log.e("DMC", "onCancelled")
        }

        override fun onError(download: Download, error: Error, throwable: Throwable?) {
        }

        override fun onPaused(download: Download, fetchGroup: FetchGroup) {
            Log.e("DMC", "onPaused")
        }

        override fun onAdded(download: Download) {
        }

        override fun onWaitingNetwork(download: Download, fetchGroup: FetchGroup) {
            Log.e("DMC", "onWaitingNetwork")
        }

        override fun onCompleted(download: Download) {
        }

        override fun onProgress(download: Download, downloaded: Long, total: Long) {
        }

        override fun onError(
            groupId: Int,
            download: Download,
            error: Error,
            throwable: Throwable?,
            fetchGroup: FetchGroup
        ) {
            Log.e("DMC", "onError")

            // The failed download is deleted from Fetch before the listener hears of the error.
            fetch.delete(download.id)
            val downloadExtras: Extras = download.extras
            val currentIdx: Int = downloadExtras.getInt("EXTRA_CURRENT_INDEX", -1)
            val lastIdx: Int = downloadExtras.getInt("EXTRA_LAST_INDEX", 100)
            val pdfName: String = downloadExtras.getString("EXTRA_PDF_NAME", "Unknown")
            // True only for the item at the last index. It is passed to the listener and also
            // decides below whether the group ends; an earlier item's failure is reported but
            // leaves the group in the list.
            val deleteUnZippedFiles = currentIdx == lastIdx


            val categoryPosition: Int =
                downloadExtras.getInt("EXTRA_CATEGORY_POSITION", -1)

            listener?.onError(
                categoryPosition,
                groupId,
                download,
                deleteUnZippedFiles,
                pdfName
            )

            if (deleteUnZippedFiles) {
                removeGroup(groupId)
                startNextGroup()
            }
        }

        override fun onPaused(download: Download) {
        }

        override fun onCompleted(groupId: Int, download: Download, fetchGroup: FetchGroup) {
            Log.d("DMC", "onCompleted groupId $groupId downloadId ${download.id}")
            // This per-download callback fires for every item, before the group callback for the
            // last one.
            listener?.onDownloadCompleted(download)
            val downloadExtras: Extras = download.extras
            val currentIdx: Int =
                downloadExtras.getInt("EXTRA_CURRENT_INDEX", -1)
            val lastIdx: Int =
                downloadExtras.getInt("EXTRA_LAST_INDEX", 100)
            val categoryPosition: Int =
                downloadExtras.getInt("EXTRA_CATEGORY_POSITION", -1)
            if (currentIdx == lastIdx) {

                listener?.onGroupCompleted(categoryPosition, groupId, download)
                removeGroup(groupId)
                startNextGroup()
            }
        }

        override fun onResumed(download: Download) {
        }

        override fun onAdded(groupId: Int, download: Download, fetchGroup: FetchGroupInfo) {
            Log.d("DMC", "onAdded ${groupId} ${download.id}")
            val downloadExtras: Extras = download.extras
            val categoryPosition: Int = downloadExtras.getInt("EXTRA_CATEGORY_POSITION", -1)
            listener?.onAdded(categoryPosition, groupId, download)
        }

        override fun onStarted(download: Download, downloadBlocks: MutableList<out DownloadBlock>, fetchGroup: FetchGroup) {
        }

        override fun onCancelled(download: Download) {
        }

        override fun onRemoved(download: Download) {
        }

        override fun onDownloadBlockUpdated(
            download: DownloadInfo,
            downloadBlock: DownloadBlockInfo,
            fetchGroup: FetchGroup
        ) {
        }

        override fun onDeleted(download: Download) {
        }

        override fun onQueued(download: Download, flag: Boolean) {
        }

    }

    /**
     * Works only on the head of groups: an empty list or an already started head returns at once.
     * A later group therefore waits until the last-item handlers above remove the head.
     */
    fun startNextGroup() {
        val request: DownloadGroup? = synchronized(
            lock
        ) {
            groups.firstOrNull()
        }


        if (request == null) return

        val flag = synchronized(
            lock
        ) {
            request.started
        }

        if (flag) {
            return
        }

        synchronized(
            lock
        ) {
            // Set before enqueuing, so a second call while this group runs stops at the started
            // check.
            request.started = true
        }

        val requests = request.downloads
        if (requests.size > 0) {
            // The whole group goes to Fetch in one call; the result callback is empty.
            fetch.enqueue(requests) { }
        }

    }
}
