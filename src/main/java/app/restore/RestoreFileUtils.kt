/*
 * Packs and unpacks recording folders for backup and restore. ensureAudioFolder zips a live
 * recording folder into a backup directory as a .fab archive. restoreAudioFiles reverses this: it
 * unzips an archive into a cache staging folder, finds the .flxa audio, the .rinfo info and an
 * optional .rsync sync file, and copies the audio under a newly generated audio key. It records
 * the old-to-new key in the caller's map and rewrites document, page and object keys through
 * restoreKeyMappingInfo so the info points at the restored documents, then saves both sync info
 * and sync data. Any exception ends the restore quietly.
 */
package app.restore

import androidx.activity.ActivityUtils
import app.bookmark.PageObjectMap
import app.bookmark.AudioBookmarkSync as RecordDocumentInfo
import app.document.core.SearchIndex
import app.drawing.model.StoragePaths
import androidx.collection.ArraySet as AnnotationSubtypeList
import androidx.collection.ArrayMap
import app.control.FileUtils
import geometry.FileStorage
import geometry.ZipUtils
import kotlin.Triple as SyncTimeItem
import java.io.File
import java.util.Locale
import java.util.UUID

object RestoreFileUtils {

    // If the audio folder exists, zip it into the backup path as <audioKey>.fab
    fun ensureAudioFolder(backupTempDocumentsPath: String, audioKey: String) {
        // The source is the recording folder for audioKey, and nothing is written when it does not
        // exist.
        val audioFolderPath = StoragePaths.getAudioFolderPath(audioKey)
        if (!ActivityUtils.fileExists(audioFolderPath)) {
            return
        }
        // This is the backup directory, not the audio folder, and it is created if missing before
        // the archive is written into it.
        val audioFolder = File(backupTempDocumentsPath)
        if (!audioFolder.exists()) {
            audioFolder.mkdirs()
        }
        // For example, a backup path "/b" and audioKey "K1" give "/b/K1.fab".
        val toPath = String.format("%s/%s", backupTempDocumentsPath, "$audioKey.fab")
        ZipUtils.zipFile(audioFolderPath, toPath, false)
    }

    fun restoreAudioFiles(
        restoreFilePath: String,
        restoreKeyMappingInfo: SearchIndex,
        audioKeyMap: ArrayMap<String, String>
    ) {
        // Set to the .flxa path once the required files are found, then used as the copy source.
        var localPath = ""
        val userPath = File(
            String.format("%s/%s", StoragePaths.userFilesPath, "Recordings")
        )
        if (!userPath.exists()) {
            userPath.mkdirs()
        }
        // The staging folder is deleted and recreated so that files left by an earlier restore
        // cannot be matched by the extension scan below.
        val tempPath = FileStorage.joinPath(StoragePaths.userCachePath, "restore/inkpadbackup")
        var path: String = FileStorage.joinPath(tempPath, "Recordings")
        var file = File(path)
        if (file.exists()) { // exist: remove all files
            file.deleteRecursively()
        }
        path = FileStorage.joinPath(tempPath, "Recordings")
        file = File(path)
        if (!file.exists()) { // not exist: make directory
            file.mkdirs()
        }
        try {
            // If unzipping fails, the function does nothing more.
            if (ZipUtils.unzip(restoreFilePath, path)) {
                var rInfoPath: String? = null
                var flxaPath: String? = null
                var rSyncFile: String? = null
                val dirFile = File(path)
                // File.list() returns null when the path cannot be listed, which leaves every path
                // null and ends the restore at the .flxa check.
                val allFiles = dirFile.list()
                if (allFiles != null) {
                    // The scan stops once all three kinds are found; until then a later file with
                    // the same extension replaces an earlier one.
                    for (fileName in 0 until allFiles.size) {
                        val url = allFiles[fileName]
                        if (FileStorage.getExtension(url) == "rinfo") { // .rinfo
                            rInfoPath = FileStorage.joinPath(path, url)
                        } else if (FileStorage.getExtension(url) == "flxa") { // .flxa
                            flxaPath = FileStorage.joinPath(path, url)
                        } else if (FileStorage.getExtension(url) == "rsync") {
                            rSyncFile = FileStorage.joinPath(path, url)
                        }
                        if (rInfoPath != null && flxaPath != null && rSyncFile != null) {
                            break
                        }
                    }
                }
                // The .flxa audio and the .rinfo info are required, while the .rsync file is
                // optional.
                if (flxaPath == null) {
                    return
                }
                val flxaFile = File(flxaPath)
                if (!flxaFile.isFile || !flxaFile.exists()) {
                    return
                }
                if (rInfoPath == null) {
                    return
                }
                localPath = flxaPath
                val documentInfo = RecordDocumentInfo.SyncFilePaths.readSyncInfo(rInfoPath, true) ?: return
                val audioDocumentInfo = documentInfo.documentInfo
                // Sync data is loaded only when a .rsync file was present; the remapping block
                // below runs only when syncData is non-null.
                if (rSyncFile != null) {
                    documentInfo.loadSyncInfo(rSyncFile)
                }
                // The old key is copied before it is overwritten, so it can serve as the map key.
                val oldAudioKey = String(documentInfo.audioKey.toCharArray())
                // Each restore gets a fresh uppercased random UUID, such as "1b4e…" becoming
                // "1B4E…", so the restored recording gets its own folder rather than reusing the
                // key from the backup.
                val audioKey = UUID.randomUUID().toString().uppercase(Locale.ROOT)
                documentInfo.audioKey = audioKey
                // The caller receives oldKey to newKey, letting other restored data point at this
                // recording.
                audioKeyMap.put(oldAudioKey, audioKey)
                val destPath = StoragePaths.getAudioFolderPath(audioKey)
                val folder = File(destPath)
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                val audioPath = StoragePaths.getAudioRecordingPath(audioKey)
                FileUtils.copyFile(localPath, audioPath, "restoreAudioFile", true)
                // The document key is replaced only when wordIndex has an entry for it; otherwise
                // the backup's key is kept.
                val fileName = documentInfo.documentKey
                val documentRelativePath = restoreKeyMappingInfo.wordIndex[fileName]
                if (documentRelativePath != null) {
                    documentInfo.documentKey = String(documentRelativePath.toCharArray())
                }
                // Changes are gathered first and applied after the loop, so audioDocumentInfo is
                // not edited while it is being iterated.
                val syncInfo: MutableList<SyncTimeItem<String, String, AnnotationSubtypeList<String>>> = ArrayList()
                try {
                    // Documents missing from wordIndex stay under their old key. For mapped ones,
                    // each record id is translated through the page mapper's byTag, and ids with
                    // no translation, or every id when there is no page mapper, are dropped.
                    for ((key, value) in audioDocumentInfo) {
                        var bookFullPath = key
                        val bookRelativePath = restoreKeyMappingInfo.wordIndex[bookFullPath]
                        if (bookRelativePath != null) {
                            val page_mapper = restoreKeyMappingInfo.pageIndex[bookRelativePath]
                            val tempSyncInfo: AnnotationSubtypeList<String> = AnnotationSubtypeList()
                            for (localRecordId in value) {
                                val fullModifiedUUIDStr = page_mapper?.byTag?.get(localRecordId)
                                if (fullModifiedUUIDStr != null) {
                                    tempSyncInfo.add(fullModifiedUUIDStr)
                                }
                            }
                            syncInfo.add(
                                SyncTimeItem(
                                    bookFullPath,
                                    bookRelativePath,
                                    tempSyncInfo
                                )
                            )
                        }
                    }
                    // Removing before putting matters: when oldKey equals newKey, a put followed
                    // by a remove would lose the entry.
                    for ((oldKey, newKey, value) in syncInfo) {
                        audioDocumentInfo.remove(oldKey)
                        audioDocumentInfo[newKey] = value
                    }
                    val syncData = documentInfo.syncData
                    if (syncData != null) {
                        val syncDataDocuments = syncData.documents
                        val documentSyncInfo: MutableList<SyncTimeItem<String, String, PageObjectMap>> = ArrayList()
                        try {
                            // Same remapping for sync data. Each page is translated through byTag
                            // and skipped when it has no mapping. Its object keys go through
                            // byPath for that page, and unmapped objects are dropped. Each kept
                            // object is added with its time as a Double.
                            for ((docKey, value) in syncDataDocuments) {
                                var bookFullPath = docKey
                                val bookRelativePath = restoreKeyMappingInfo.wordIndex[bookFullPath]
                                if (bookRelativePath != null) {
                                    var documentData = PageObjectMap()
                                    val page_mapper = restoreKeyMappingInfo.pageIndex[bookRelativePath]
                                    for ((pageText, objectPairs) in value.pages) {
                                        val fullModifiedUUIDStr = page_mapper?.byTag?.get(pageText)
                                            ?: continue
                                        val objectIds: Map<String, String>? =
                                            page_mapper!!.byPath[pageText]
                                        for ((objKey, posTime) in objectPairs.objects) {
                                            val localObjectId = objectIds?.get(objKey)
                                            if (localObjectId != null) {
                                                documentData.addObject(
                                                    posTime.toDouble(),
                                                    fullModifiedUUIDStr,
                                                    localObjectId
                                                )
                                            }
                                        }
                                    }
                                    documentSyncInfo.add(
                                        SyncTimeItem(
                                            bookFullPath,
                                            bookRelativePath,
                                            documentData
                                        )
                                    )
                                }
                            }
                            // The same remove-then-put order as for the audio document info.
                            for ((firstKey, secondKey, documentValue) in documentSyncInfo) {
                                syncDataDocuments.remove(firstKey)
                                syncDataDocuments[secondKey] = documentValue
                            }
                        } catch (e: Exception) {
                            // A remapping failure returns before saving, so the copied audio stays
                            // but the updated info is not written.
                            return
                        }
                    }
                } catch (e: Exception) {
                    return
                }
                try {
                    // Info is saved before sync data, and a save error is ignored.
                    documentInfo.saveSyncInfo(false, false)
                    documentInfo.saveSyncData(false, false)
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {

        }
    }
}
