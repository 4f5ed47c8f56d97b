/*
 * Restores backed-up documents one entry per run and, after the last, repairs links that point at
 * old keys. Each run restores the entry at index and passes the next index to showRestoreProgress.
 * The final run remaps audio recordings and cross-document references through keyMappingInfo:
 * wordIndex maps old document keys to new ones, and pageIndex holds each new document's page and
 * annotation key maps. Both the failure and the finish paths clear isBackLocked, set isActive,
 * restart sync and refresh the documents view.
 */
package app.mainui

import androidx.collection.ArrayMap
import app.document.core.DocumentManager
import app.document.core.RestoreInfo
import app.document.core.SearchIndex
import app.documents.DocumentsFragment
import app.drawing.model.StoragePaths
import app.pdf.session.CacheRegistry
import app.restore.RestoreFileUtils
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink
import com.belvirix.flexcilnote.MainActivity
import geometry.FileStorage
import recording.AudioRecordingReferences
import java.io.File

internal class RestoreBackupTask(
    private val restoreInfo: RestoreInfo?,
    private val keyMappingInfo: SearchIndex,
    private val activity: MainActivity,
    private val callback: MainActivity.DecorActionCallback?,
    private val index: Int,
    private val restoreInfoList: List<RestoreInfo>,
) : Runnable {
    /**
     * A null restoreInfo skips the restore but still advances the index.
     */
    override fun run() {
        if (restoreInfo != null) {
            try {
                DocumentManager.restoreDocumentFromBackup(restoreInfo, keyMappingInfo)
            } catch (e: Exception) {
                this.activity.isBackLocked = false
                this.activity.isActive = true
                FileStorage.BitmapDecoder.clearRestoreBackup()
                MainActivity.startSync(this.activity)
                val currentFragment = activity.currentFragment
                val documentsFragment = currentFragment as? DocumentsFragment
                if (documentsFragment != null) {
                    documentsFragment.updateItemView(DocumentsFragment.currentFileKey, false)
                    activity.updateToolbarForMode()
                }
                val actionCallback = this.callback
                if (actionCallback != null) {
                    actionCallback.postDecorAction()
                }
                return
            }
        }
        // Example: with three entries, runs at index 0 and 1 pass 1 and 2 on; index 2 gives 3,
        // which is not below size 3, so the final repair runs.
        val nextIndex = index + 1
        if (nextIndex < restoreInfoList.size) {
            this.activity.showRestoreProgress(nextIndex, restoreInfoList, keyMappingInfo, callback)
            return
        }
        // Recordings are read from the Recordings folder inside the info directory found under the
        // cached restore/flexcilbackup tree.
        val restoreRootPath = FileStorage.BitmapDecoder.joinPath(StoragePaths.userCachePath, "restore/flexcilbackup")
        val joinPath = FileStorage.BitmapDecoder.joinPath(MainActivity.findInfoDirectory(restoreRootPath), "Recordings")
        val file = File(joinPath)
        // restoreAudioFiles fills this map, which is then read as old recording path to new path.
        val newMapFrom = ArrayMap<String, String>()
        // isDirectory already implies exists. If the folder is missing, recordings are neither
        // restored nor remapped.
        if (file.isDirectory() && file.exists()) {
            val listFiles = file.listFiles()
            if (listFiles != null) {
                for (recordingFile in listFiles) {
                    val recordingPath = recordingFile.getAbsolutePath()
                    // Only .fab files are restored.
                    if (recordingPath.substringAfterLast("/").substringAfterLast(".") == "fab") {
                        RestoreFileUtils.restoreAudioFiles(recordingPath, this.keyMappingInfo, newMapFrom)
                    }
                }
            }
            // Every restored document's recording reference list is rebuilt from scratch.
            for (entry in keyMappingInfo.wordIndex.entries) {
                val docKey = entry.value as String
                val references = AudioRecordingReferences.DocumentInfoFactory.load(docKey)
                val paths = references?.refs
                if (paths != null) {
                    val audioRecordingReferences = AudioRecordingReferences()
                    for (oldPath in paths) {
                        // Paths with no mapping are dropped, so a document whose recordings were
                        // all unmapped is saved with an empty reference list.
                        val newPath = newMapFrom.getOrDefault(oldPath, null)
                        if (newPath == null) {
                            continue
                        }
                        audioRecordingReferences.addRef(newPath)
                    }
                    AudioRecordingReferences.DocumentInfoFactory.save(docKey, audioRecordingReferences)
                }
            }
        }
        val basePath = keyMappingInfo.key
        if (basePath != null) {
            // Reference files sit in the .Reference folder under keyMappingInfo.key, for example
            // key/.Reference/name.
            val referenceBaseFolderName = String.format("%s/%s", basePath, ".Reference")
            val file2 = File(referenceBaseFolderName)
            if (file2.exists()) {
                val list = file2.list()
                if (list != null) {
                    for (name in list) {
                        val format = String.format("%s/%s", referenceBaseFolderName, name)
                        val reference = ReferenceLink.ReferenceStore.loadCompressedReference(format)
                        if (reference != null) {
                            val sourceDocKey = reference.source.documentKey
                            val sourcePageKey = reference.source.pageKey
                            // Page and annotation keys are looked up under the new document key:
                            // byTag maps page keys and byDate maps annotation keys.
                            val newSourceDocKey = keyMappingInfo.wordIndex[sourceDocKey] as String?
                            val sourceBuckets = keyMappingInfo.pageIndex[newSourceDocKey] as SearchIndex.SearchIndexBuckets?
                            val newSourcePageKey = sourceBuckets?.byTag?.get(sourcePageKey) as String?
                            val destDocKey = reference.destination.documentKey
                            val destPageKey = reference.destination.pageKey
                            val destAnnotationKey = reference.destination.getAnnotationKey()
                            val newDestDocKey = keyMappingInfo.wordIndex[destDocKey] as String?
                            val destBuckets = keyMappingInfo.pageIndex[newDestDocKey] as SearchIndex.SearchIndexBuckets?
                            val newDestPageKey = destBuckets?.byTag?.get(destPageKey) as String?
                            val newDestAnnotationKey = destBuckets?.byDate?.get(destAnnotationKey) as String?
                            if (newSourceDocKey != null && newSourcePageKey != null && newDestDocKey != null &&
                                newDestPageKey != null && newDestAnnotationKey != null
                            ) {
                                // A reference is rewritten only when all five keys map; otherwise
                                // its file is left as loaded.
                                reference.source.setPage(newSourceDocKey, newSourcePageKey)
                                reference.destination.setAnnotation(newDestDocKey, newDestPageKey, newDestAnnotationKey)
                                reference.saveReference()
                                // The source document is found through DocumentManager and the
                                // destination through CacheRegistry. Each document found records a
                                // fresh copy of the reference id and saves its info file.
                                val fileItem = androidx.activity.ActivityUtils.findFileItem(DocumentManager, newSourceDocKey, "docKey", newSourceDocKey)
                                val documentInfo = fileItem?.document
                                if (documentInfo != null) {
                                    documentInfo.addReference(String(reference.id.toCharArray()))
                                    documentInfo.saveInfo(documentInfo.getInfoFilePath(), false)
                                }
                                val fileItem2 = CacheRegistry.findDocumentItem(newDestDocKey)
                                val documentInfo2 = fileItem2?.document
                                if (documentInfo2 != null) {
                                    documentInfo2.addReference(String(reference.id.toCharArray()))
                                    documentInfo2.saveInfo(documentInfo2.getInfoFilePath(), false)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Same reset as the failure path; then the document list is saved and ScreenTaskRunnable 8
        // is posted with the callback to the decor view.
        this.activity.isBackLocked = false
        this.activity.isActive = true
        MainActivity.startSync(this.activity)
        val currentFragment2 = this.activity.currentFragment
        val documentsFragment2 = currentFragment2 as? DocumentsFragment
        if (documentsFragment2 != null) {
            documentsFragment2.updateItemView(DocumentsFragment.currentFileKey, false)
            this.activity.updateToolbarForMode()
        }
        DocumentManager.saveDocumentList(false)
        this.activity.window.decorView.post(androidx.activity.ScreenTaskRunnable(8, this.callback))
    }
}
