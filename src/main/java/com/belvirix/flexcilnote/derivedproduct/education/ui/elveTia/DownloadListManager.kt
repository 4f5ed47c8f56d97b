/*
 * A process-wide singleton that runs a queue of download groups one at a time. It hands the first
 * unstarted item to the system downloader and, once the file arrives, passes it to an import step
 * before the queue moves on. Factory builds the single instance once and sets the shared
 * downloadManager and storageHelper at the same time. The callbacks in responseListener forward
 * each event to the attached DownloadListListener, drop the finished group by groupId and call
 * startNextDownload. Every read and write of downloadQueue takes queueLock.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia

import android.content.Context
import app.downloadmanager.DownloadListener
import app.downloadmanager.DownloadResponse
import app.downloadmanager.SystemDownloader
import app.premium2.PremiumDownloadContents
import app.restore2.ActionHandler
import app.restore2.PremiumFileImporter
import app.restore2.PremiumManager
import elvetia.DownloadListListener
import elvetia.DownloadQueueItem
import geometry.StickerKeyStore
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadListManager {
    companion object {
        /**
         * Volatile so that the unlocked null check in Factory.getInstance sees an instance that
         * another thread has already published.
         */
        @Volatile
        private var instance: DownloadListManager? = null

        /**
         * Factory.getInstance assigns this together with the instance, so reading it before the
         * first getInstance call throws UninitializedPropertyAccessException.
         */
        lateinit var downloadManager: SystemDownloader
        lateinit var storageHelper: ActionHandler

        val factory = Factory()

        /** The shared manager, built from [context] on first use. */
        fun getInstance(context: Context): DownloadListManager? = factory.getInstance(context)
    }

    /**
     * initKey runs once, at construction, before onCompleted can call decrypt.
     */
    val pwDecryptor: StickerKeyStore = StickerKeyStore("YOUR_ENC_PW_KEY").also {
        it.initKey()
    }

    /**
     * Guards downloadQueue and each item's started flag.
     */
    val queueLock = Any()

    /**
     * The head item is the group that is running or about to run, and callbacks match items by
     * their groupId against id.
     */
    val downloadQueue: ArrayList<DownloadQueueItem> = ArrayList()
    /**
     * Set by the list layout; while it is null, events reach no one, but the queue still advances.
     */
    var listener: DownloadListListener? = null

    /**
     * Locks queueLock, like the other methods, so this check is serialised with them.
     */
    fun containsDownloadId(id: Int): Boolean {

        synchronized(queueLock) {

            return downloadQueue.any { it.id == id }
        }
    }

    private val responseListener = object : DownloadListener {
        override fun onFailed(downloadResponse: DownloadResponse) {
            // The order is remove, then notify, then advance, so startNextDownload sees the next
            // group at the head.
            removeDownloadById(downloadResponse.groupId)

            listener?.onDownloadFailed(downloadResponse)
            startNextDownload()
        }

        // The item stays queued and marked started until the import calls onDone or onError, so
        // startNextDownload returns without enqueuing anything in the meantime.
        override fun onCompleted(downloadResponse: DownloadResponse) {
            listener?.onDownloadCompleted(downloadResponse)

            val onDone = {
                listener?.onContentImported(downloadResponse)

                removeDownloadById(downloadResponse.groupId)
                startNextDownload()
            }
            // The message is stored on the response so that the listener's failure handling can
            // read it.
            val onError: (String) -> Unit = { msg ->

                downloadResponse.errorMessage = msg
                listener?.onDownloadFailed(downloadResponse)

                removeDownloadById(downloadResponse.groupId)
                startNextDownload()
            }

            val extras = downloadResponse.extras

            val id: String = extras.getString("contentId", "")
            val docType: String = extras.getString("doctype", "")
            // Maps doctype to an import type, for example "flsp" to "StickerPack"; a missing
            // doctype reads as "" and fails through onError before any import starts.
            val type = when (docType) {
                "pdf" -> {
                    "Planner"
                }
                "template" -> {
                    "Template"
                }
                "flsp" -> {
                    "StickerPack"
                }
                else -> {
                    onError("type is not defined")
                    return
                }
            }
            val filename: String = extras.getString("name", "")
            val subject: String = extras.getString("contentName", "")
            val dlUrl: String = extras.getString("downloadUrl", "")
            // An empty encPw gives an empty password without calling decrypt.
            val pw = extras.getString("encPw", "").let {
                if (it.isEmpty()) "" else pwDecryptor.decrypt(it)
            }

            val copyright: String = extras.getString("copyright", "")
            // Content is treated as protected when the flag is absent.
            val isPersonalCopyright = extras.getBoolean("protect", true)

            val info = PremiumDownloadContents(subject, filename, dlUrl, pw, copyright, type, isPersonalCopyright)

            val file = downloadResponse.file
            val extractData = PremiumManager.PremiumExtractData(filePath = file, premiumData = info)

            // The import runs on the IO dispatcher, which is why the layout's listener posts its
            // view updates to the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                elvetia.onElveTiaDownloadedSuspend(id, type, extractData, onDone, onError)
            }
        }

        override fun onStarted(downloadResponse: DownloadResponse) {
        }

        override fun onProgress(downloadResponse: DownloadResponse) {
            // Progress passes straight through and leaves the queue untouched.
            listener?.onDownloadProgress(downloadResponse, downloadResponse.progress)
        }

        override fun onCancelled(downloadResponse: DownloadResponse) {

            // Same order as onFailed: remove, notify, then advance.
            removeDownloadById(downloadResponse.groupId)

            listener?.onDownloadCancelled(downloadResponse)
            startNextDownload()

        }
    }

    /**
     * The first item is read, checked and marked as started under one lock, so only one caller
     * enqueues a given group.
     */
    fun startNextDownload() {

        // For a queue of [A started, B], this returns and enqueues nothing; after A is removed,
        // the next call marks B as started and enqueues it. An empty queue just returns.
        val item = synchronized(queueLock) {
            val first = downloadQueue.firstOrNull() ?: return
            val started = first.started
            if (started) {
                return
            }
            first.started = true
            first
        }

        // Called outside the lock, so queueLock is not held while the downloader works.
        downloadManager.enqueue(item.downloads)
    }

    /** The downloader callbacks that drive this queue; the host attaches them to downloadManager. */
    val downloadListener: DownloadListener get() = responseListener

    class Factory {
        /** The manager already built, or null; [context] is not used to build one. */
        @Suppress("UNUSED_PARAMETER")
        fun get(context: Context): DownloadListManager? = instance

        /**
         * Double-checked locking on the Factory; the first caller's context builds everything, and
         * later contexts are ignored.
         */
        fun getInstance(_context: Context): DownloadListManager? {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // The downloader holds the context only through a WeakReference.
                        downloadManager = SystemDownloader(WeakReference(_context))
                        storageHelper = PremiumFileImporter(_context)
                        instance = DownloadListManager()
                    }
                }
            }
            return instance
        }
    }

    /**
     * Removes the first item with a matching id; an unknown id changes nothing.
     */
    private fun removeDownloadById(id: Int) {
        synchronized(queueLock) {
            downloadQueue.find { it.id == id }?.let(downloadQueue::remove)
        }
    }
}
