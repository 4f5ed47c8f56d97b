// Stand-in for com.tonyodev.fetch2:fetch2 (FetchListener and FetchGroupListener), which no registry
// here serves. Every callback has an empty default, so a listener overrides only what it needs.
// Callbacks arrive on the main thread. The stand-in neither pauses nor waits for a network, so
// the paused, resumed and waiting-network callbacks are never made.
package com.tonyodev.fetch2

import com.tonyodev.fetch2.database.DownloadInfo
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.DownloadBlockInfo

interface FetchListener {
    fun onAdded(download: Download) {}

    fun onQueued(download: Download, waitingOnNetwork: Boolean) {}

    fun onWaitingNetwork(download: Download) {}

    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}

    fun onDownloadBlockUpdated(download: DownloadInfo, downloadBlock: DownloadBlockInfo, totalBlocks: Int) {}

    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}

    fun onCompleted(download: Download) {}

    fun onError(download: Download, error: Error, throwable: Throwable?) {}

    fun onPaused(download: Download) {}

    fun onResumed(download: Download) {}

    fun onCancelled(download: Download) {}

    fun onRemoved(download: Download) {}

    fun onDeleted(download: Download) {}
}

/** Also gets each event with the download's group; where two group forms exist, both are called. */
interface FetchGroupListener : FetchListener {
    fun onAdded(groupId: Int, download: Download, fetchGroup: FetchGroupInfo) {}

    fun onQueued(groupId: Int, download: Download, fetchGroup: FetchGroup) {}

    fun onQueued(download: Download, fetchGroup: FetchGroup) {}

    fun onWaitingNetwork(groupId: Int, download: Download, fetchGroup: FetchGroup) {}

    fun onWaitingNetwork(download: Download, fetchGroup: FetchGroup) {}

    fun onStarted(download: Download, downloadBlocks: MutableList<out DownloadBlock>, fetchGroup: FetchGroup) {}

    fun onDownloadBlockUpdated(download: DownloadInfo, downloadBlock: DownloadBlockInfo, fetchGroup: FetchGroup) {}

    fun onProgress(groupId: Int, download: Download, fetchGroup: FetchGroup) {}

    fun onCompleted(groupId: Int, download: Download, fetchGroup: FetchGroup) {}

    fun onCompleted(download: Download, fetchGroup: FetchGroup) {}

    fun onError(groupId: Int, download: Download, error: Error, throwable: Throwable?, fetchGroup: FetchGroup) {}

    fun onPaused(download: Download, fetchGroup: FetchGroup) {}

    fun onCancelled(download: Download, fetchGroup: FetchGroup) {}

    fun onRemoved(download: Download, fetchGroup: FetchGroup) {}

    fun onDeleted(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
}
