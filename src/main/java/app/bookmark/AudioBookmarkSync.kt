/*
 * Keeps, for one audio recording, which documents and pages it is linked to and which annotation
 * objects were bookmarked at which recording time, and persists both as JSON in the recording's
 * audio folder. The instance itself (keys, name, timestamp, documentInfo) goes to the .rinfo file
 * through JBelvirixAudioRecordingSyncInfoAdapter. syncData, a DocumentMap of document, page and
 * object key to time, goes to the .rsync file through JBelvirixAudioRecordingSyncDataListAdapter.
 * syncData may be read lazily: needsLoad stays true until the .rsync file is found, and
 * addBookmark loads it on first use. Immediate writes go to a _back copy first, and readers fall
 * back to it when the main file is empty or does not parse.
 */
package app.bookmark

import android.util.ArrayMap
import android.util.ArraySet
import android.util.Log
import androidx.activity.ValueUtils
import androidx.appcompat.app.u_2
import annotation.TypedAnnotation
import app.drawing.model.StoragePaths
import app.pagestore.PageCacheManager
import app.pdf.session.CacheRegistry
import app.settings.ConfigManager
import app.settings.DocumentMode
import com.belvirix.flexcilnote.recording.sync.JBelvirixAudioRecordingSyncDataListAdapter
import com.belvirix.flexcilnote.recording.sync.JBelvirixAudioRecordingSyncInfoAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import geometry.FileStorage
import geometry.TimeFormats
import java.io.File
import java.io.FileReader
import java.io.StringWriter
import save.ObjectLoadResult
import save.SaveManager

class AudioBookmarkSync {
    /**
     * Primary document of the recording; removeDocument moves it to another linked document when
     * this one is removed.
     */
    lateinit var documentKey: String
    lateinit var audioKey: String
    lateinit var name: String
    @JvmField val timestamp: Double
    /**
     * Document key to the set of page keys holding bookmarked objects; grown by addBookmark and
     * pruned by save with force and by removeDocument.
     */
    @JvmField val documentInfo: MutableMap<String, MutableSet<String>>
    /**
     * True while syncData has not been read from the .rsync file; loadSyncInfo clears it only once
     * that file exists.
     */
    @JvmField var needsLoad: Boolean = false
    @JvmField var lastModified: Double = 0.0
    /**
     * Document, page and object keys mapped to recording time; null until loaded or until
     * addBookmark first needs it.
     */
    @JvmField var syncData: DocumentMap? = null

    /**
     * With delayLoad the .rsync file is left for addBookmark to read; otherwise it is read now,
     * and needsLoad stays true if the file is not there yet.
     */
    constructor(
        docKey: String,
        key: String,
        name: String,
        timestamp: Double,
        includeDocumentInfo: ArrayMap<String, MutableSet<String>>,
        delayLoad: Boolean
    ) {
        needsLoad = true
        this.documentKey = String(docKey.toCharArray())
        this.audioKey = key
        this.name = name
        this.timestamp = timestamp
        this.documentInfo = includeDocumentInfo
        if (delayLoad) {
            needsLoad = true
        } else {
            val syncDataPath = SyncFilePaths.getSyncDataPath(key)
            loadSyncInfo(syncDataPath)
        }
    }

    /**
     * Starts a new recording at the current time and creates its audio folder; clearing needsLoad
     * makes addBookmark start from an empty DocumentMap instead of looking for a .rsync file.
     */
    constructor(docKey: String, key: String, name: String) {
        this.needsLoad = true
        this.documentKey = String(docKey.toCharArray())
        this.audioKey = key
        this.name = name
        this.timestamp = TimeFormats.currentTimeSeconds
        this.documentInfo = ArrayMap()
        val folder = StoragePaths.getAudioFolderPath(key)
        val fileObj = File(folder)
        if (!fileObj.exists()) {
            fileObj.mkdirs()
        }
        needsLoad = false
    }

    fun loadSyncInfo(audioSyncDataPath: String) {
        val syncFile = ValueUtils.createFile(audioSyncDataPath, "_filePath", audioSyncDataPath)
        if (!syncFile.exists()) return
        needsLoad = false
        var filePath = audioSyncDataPath
        // A zero-length main file means the _back copy written before it is read instead.
        if (syncFile.length() <= 0L) {
            filePath = ValueUtils.formatChecked(arrayOf<Any?>(audioSyncDataPath), 1, "%s_back", "format(...)")
        }
        val builder = GsonBuilder()
        val adapter = JBelvirixAudioRecordingSyncDataListAdapter()
        builder.registerTypeAdapter(DocumentMap::class.java, adapter)
        val gson = builder.create()
        val fileReader = FileReader(filePath)
        try {
            syncData = gson.fromJson(fileReader, DocumentMap::class.java)
        } catch (ex: Exception) {
            try {
                val backupPath = String.format("%s_back", filePath)
                FileReader(backupPath).use { backupReader ->
                    syncData = gson.fromJson(backupReader, DocumentMap::class.java)
                }
            } catch (ex2: Exception) {
                syncData = null
                ex2.printStackTrace()
            }
        } finally {
            fileReader.close()
        }
    }

    /**
     * Returns false at once while u_2.g is set, and in single-document mode for any document other
     * than documentKey. The page is added to documentInfo before syncData is touched, so it is
     * recorded even when the object is a duplicate. The result is DocumentMap.addPageObject's:
     * bookmarking annotation A on page P twice returns true, then false, keeping the first time.
     */
    fun addBookmark(_documentKey: String, _pageKey: String, objItem: TypedAnnotation, time: Double): Boolean {
        if (u_2.g) return false
        if (ConfigManager.popupNoteSettings.getDocumentMode() == DocumentMode.SINGLE_DOCUMENT.value && _documentKey != documentKey) {
            return false
        }
        val dKey = String(objItem.getKey().toCharArray())
        val dKeyCopy = String(_documentKey.toCharArray())
        val pKey = String(_pageKey.toCharArray())
        val docMap = documentInfo
        if (docMap.containsKey(dKeyCopy)) {
            val pages = docMap[dKeyCopy]
            pages?.add(pKey)
        } else {
            val newPages = ArraySet<String>()
            newPages.add(pKey)
            docMap[dKeyCopy] = newPages
        }
        // Lazy load for instances built with delayLoad; if the file is still missing or
        // unreadable, an empty DocumentMap is started below.
        if (syncData == null && needsLoad) {
            val syncDataPath = SyncFilePaths.getSyncDataPath(audioKey)
            loadSyncInfo(syncDataPath)
        }
        if (syncData == null) {
            syncData = DocumentMap()
        }
        return syncData?.addPageObject(time, dKeyCopy, pKey, dKey) ?: false
    }

    /**
     * Only documentInfo loses the document; its syncData entries are kept. If it was the primary
     * document, the first remaining ArrayMap key becomes primary, and with none left documentKey
     * keeps the removed value. The .rinfo file is then written at once rather than queued.
     */
    fun removeDocument(documentKey: String) {
        val docMap = documentInfo
        docMap.remove(documentKey)
        if (this.documentKey == documentKey) {
            // Find a fallback document key when removing current document
            val newPrimaryKey = docMap.keys.firstOrNull()
            if (newPrimaryKey != null) {
                this.documentKey = newPrimaryKey
            }
        }
        saveSyncInfo(false, false)
    }

    /**
     * Writes both files, queued through SaveManager when needToShot is true and at once otherwise,
     * then reports the recording's documents to CacheRegistry.
     */
    fun save(needToShot: Boolean, force: Boolean, secondary: Boolean) {
        val savedDocInfo = documentInfo
        // With force, objects whose keys are no longer among the page's annotation keys are
        // dropped, only on pages that have a page cache. Objects {a, b, c} against keys {a, c}
        // leave {a, c}; against no keys the page empties and its key leaves documentInfo, while
        // the empty page entry stays in syncData.
        if (syncData != null && force) {
            val pageList = ArrayList<Pair<String, String>>()
            syncData?.documents?.forEach { (docKey, pageMap) ->
                pageMap.pages.forEach { (pageKey, objectMap) ->
                    val pageCache = PageCacheManager.getPageCache(docKey, pageKey)
                    if (pageCache != null) {
                        val annotationKeys = pageCache.getAnnotationKeys()
                        // Keys are collected first and removed afterwards, since removing from
                        // objMap inside its own forEach would disturb the iteration.
                        val removeObjects = ArrayList<String>()
                        val objMap = objectMap.objects
                        objMap.forEach { (annKey, _) ->
                            if (!annotationKeys.contains(annKey)) {
                                removeObjects.add(annKey)
                            }
                        }
                        removeObjects.forEach { annKey ->
                            objMap.remove(annKey)
                        }
                        if (objMap.isEmpty()) {
                            pageList.add(Pair(docKey, pageKey))
                        }
                    }
                }
            }
            pageList.forEach { (docKey, pageKey) ->
                val pageSet = savedDocInfo[docKey]
                pageSet?.remove(pageKey)
            }
        }
        saveSyncInfo(needToShot, secondary)
        saveSyncData(needToShot, secondary)
        // CacheRegistry gets the per-document page sets only in multiple-document mode, and null
        // otherwise.
        val docInfoMap = if (ConfigManager.popupNoteSettings.getDocumentMode() == DocumentMode.MULTIPLE_DOCUMENT.value) savedDocInfo else null
        CacheRegistry.attachAudio(audioKey, documentKey, docInfoMap)
    }

    /**
     * When data is true the save is handed to SaveManager.handler, and nothing is saved if that
     * handler is null. Otherwise the JSON goes to the _back file first and the main .rinfo file is
     * overwritten only once _back exists with nonzero length, so one of the two stays readable for
     * readSyncInfo if a write stops partway. Errors are printed and not reported to the caller.
     */
    fun saveSyncInfo(data: Boolean, primary: Boolean) {
        val builder = GsonBuilder()
        val adapter = JBelvirixAudioRecordingSyncInfoAdapter()
        builder.registerTypeAdapter(AudioBookmarkSync::class.java, adapter)
        val gson = builder.create()
        val path = SyncFilePaths.getSyncInfoPath(audioKey)
        if (data) {
            val list = ArrayList<ObjectLoadResult>()
            list.add(ObjectLoadResult(path, gson, false, this))
            SaveManager.handler?.queueJsonSaves(list)
        } else {
            try {
                val stringWriter = StringWriter()
                gson.toJson(this, stringWriter)
                stringWriter.flush()
                stringWriter.close()
                val json = stringWriter.toString()
                if (json.isNotEmpty()) {
                    val backupFile = String.format("%s_back", path)
                    var writer = FileStorage.BitmapDecoder.openWriter(FileStorage.bitmapDecoder, backupFile)
                    try {
                        writer.write(json)
                        writer.flush()
                    } finally {
                        writer.close()
                    }
                    val check = File(backupFile)
                    if (check.exists() && check.length() > 0L) {
                        writer = FileStorage.BitmapDecoder.openWriter(FileStorage.bitmapDecoder, path)
                        try {
                            writer.write(json)
                            writer.flush()
                        } finally {
                            writer.close()
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                return
            }
        }
    }

    /**
     * Same queued or backup-then-main write as saveSyncInfo, for syncData into the .rsync file;
     * while syncData is null nothing is written and any existing .rsync file is left as it is.
     */
    fun saveSyncData(backup: Boolean, useCache: Boolean) {
        val syncDataObj = syncData ?: return
        Log.d("AudioBookmark", "called saveSyncData")
        val builder = GsonBuilder()
        val adapter = JBelvirixAudioRecordingSyncDataListAdapter()
        builder.registerTypeAdapter(DocumentMap::class.java, adapter)
        val gson = builder.create()
        val path = SyncFilePaths.getSyncDataPath(audioKey)
        if (backup) {
            val list = ArrayList<ObjectLoadResult>()
            list.add(ObjectLoadResult(path, gson, false, syncDataObj))
            SaveManager.handler?.queueJsonSaves(list)
        } else {
            try {
                val stringWriter = StringWriter()
                gson.toJson(syncDataObj, stringWriter)
                stringWriter.flush()
                stringWriter.close()
                val json = stringWriter.toString()
                if (json.isNotEmpty()) {
                    val backupFile = String.format("%s_back", path)
                    var writer = FileStorage.BitmapDecoder.openWriter(FileStorage.bitmapDecoder, backupFile)
                    try {
                        writer.write(json)
                        writer.flush()
                    } finally {
                        writer.close()
                    }
                    val check = File(backupFile)
                    if (check.exists() && check.length() > 0L) {
                        writer = FileStorage.BitmapDecoder.openWriter(FileStorage.bitmapDecoder, path)
                        try {
                            writer.write(json)
                            writer.flush()
                        } finally {
                            writer.close()
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /** The page keys this recording synced objects on, per document (its [documentInfo]). */
    val docPageKeys: MutableMap<String, MutableSet<String>> get() = documentInfo

    companion object {
        /** Reads the sync info saved for recording key, as [SyncFilePaths.loadSyncInfoFor] does. */
        fun loadSyncInfoFor(key: String, dataOnly: Boolean): AudioBookmarkSync? =
            SyncFilePaths.loadSyncInfoFor(key, dataOnly)
    }

    /**
     * Both files sit in the audio folder of the key, e.g. key r1 gives r1.rinfo for the instance
     * and r1.rsync for its syncData.
     */
    object SyncFilePaths {
        fun getSyncInfoPath(key: String): String {
            val folder = StoragePaths.getAudioFolderPath(key)
            val fileName = "${key}.rinfo"
            return ValueUtils.formatChecked(arrayOf(folder, fileName), 2, "%s/%s", "format(...)")
        }

        fun getSyncDataPath(key: String): String {
            val folder = StoragePaths.getAudioFolderPath(key)
            val fileName = "${key}.rsync"
            return ValueUtils.formatChecked(arrayOf(folder, fileName), 2, "%s/%s", "format(...)")
        }

        fun loadSyncInfoFor(key: String, dataOnly: Boolean): AudioBookmarkSync? {
            val path = getSyncInfoPath(key)
            return readSyncInfo(path, dataOnly)
        }

        /**
         * Returns null when the file is missing or neither it nor its _back copy parses; an empty
         * main file is replaced by its _back copy before parsing. dataOnly is passed to the info
         * adapter unchanged.
         */
        fun readSyncInfo(audioSyncInfoPath: String, dataOnly: Boolean): AudioBookmarkSync? {
            val syncFile = ValueUtils.createFile(audioSyncInfoPath, "_filePath", audioSyncInfoPath)
            if (!syncFile.exists()) return null
            var filePath = audioSyncInfoPath
            if (syncFile.length() <= 0L) {
                filePath = ValueUtils.formatChecked(arrayOf<Any?>(audioSyncInfoPath), 1, "%s_back", "format(...)")
            }
            val builder = GsonBuilder()
            val adapter = JBelvirixAudioRecordingSyncInfoAdapter(dataOnly)
            builder.registerTypeAdapter(AudioBookmarkSync::class.java, adapter)
            val gson = builder.create()
            val fileReader = FileReader(filePath)
            return try {
                gson.fromJson(fileReader, AudioBookmarkSync::class.java)
            } catch (ex: Exception) {
                val backupPath = String.format("%s_back", filePath)
                try {
                    val data = FileReader(backupPath).use { backupReader ->
                        gson.fromJson(backupReader, AudioBookmarkSync::class.java)
                    }
                    data
                } catch (ex2: Exception) {
                    ex2.printStackTrace()
                    null
                }
            } finally {
                fileReader.close()
            }
        }
    }
}
