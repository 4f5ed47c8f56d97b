/*
 * Runs a full backup: it writes a metadata info file under basePath, walks the given items saving
 * each document's outlines into tempDocumentsPath, and collects the audio and reference keys those
 * documents use. A cancel flag is checked before each item and stops the walk. On cancel, the temp
 * folder is emptied and the UI reset. Otherwise, audio folders and compressed reference files are
 * added under basePath, which is zipped into one .flex archive only if no step failed. The staging
 * folder is then deleted, and main-thread actions either share the archive or report the failed
 * item names.
 */
package com.belvirix.flexcilnote

import androidx.collection.ArraySet
import recording.AudioRecordingReferences
import app.backup.BackupMetadata
import app.callbacks2.ProcessingResultListener
import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.restore.RestoreFileUtils
import com.belvirix.flexciljsonmodel.jsonmodel.document.JReferenceTypeAdapter
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink
import com.belvirix.flexcilnote.edu.R
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import geometry.FileStorage
import app.drawing.model.StoragePaths
import geometry.ZipUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.StringWriter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.zip.Deflater
import kotlin.math.min

/**
 * The closing UI steps are launched on Dispatchers.Main, while isBackingUp and needsRefresh are
 * set directly on the calling thread. isBackingUp is true from the start and set back to false at
 * the end of both the cancel path and the normal path.
 */
internal suspend fun backupFilesCoroutine(
    activity: MainActivity,
    basePath: String,
    fileItems: List<FileItem>,
    cancelListener: BackupCancelListener,
    totalCount: Int,
    progressFormat: String,
    itemFormat: String,
    tempDocumentsPath: String,
    fileName: String?,
    resultListener: ProcessingResultListener?
) {
    activity.isBackingUp = true

    // The metadata object is serialized with Gson into basePath/info.
    val metadata = BackupMetadata("1.3.1.0")
    val infoFilePath = String.format("%s/%s", basePath, "info")

    // Up to four attempts to write a non-empty info file
    var attempt = 0
    // The loop ends after the fourth pass whether or not the file exists, so the backup goes on
    // either way.
    while (true) {
        if (attempt > 3) break
        attempt++
        val writer = FileStorage.BitmapDecoder.openWriter(FileStorage.helper, infoFilePath)
        try {
            val gson = Gson()
            gson.toJson(metadata, writer)
            // The writer is closed before the length check so the check sees the flushed bytes.
            writer.flush()
            writer.close()

            val infoFile = File(infoFilePath)
            if (infoFile.exists() && infoFile.length() > 0) {
                break
            }
        } catch (e: Exception) {
            // A failed pass closes the writer as best it can and retries.
            try {
                writer.close()
            } catch (ignored: Exception) {
            }
        }
    }

    // ArraySet drops duplicate keys, so a reference or recording shared by several documents is
    // handled once.
    val referenceKeysToSearch = ArraySet<String>()
    val audioKeysToInclude = ArraySet<String>()
    val failedItems = ArraySet<String>()
    // Only documents whose outlines were saved go in here, and this list decides which references
    // get exported.
    val backedUpDocKeys = mutableListOf<String>()
    // Only documents are counted, but every item still shows its name in the progress text.
    var docCount = 0
    var hasFailure = false

    for (fileItem in fileItems) {
        if (cancelListener.isCanceled) break

        if (fileItem.isDocument()) {
            docCount++
        }
        // Clamped so the shown count never exceeds the total; for example, with totalCount 3 and
        // docCount 4 it shows 3 of 3.
        val progressText = progressFormat.format(min(totalCount, docCount), totalCount)
        val currentItem = itemFormat.format(fileItem.getName())
        activity.updateProgress(currentItem, progressText)

        if (fileItem.isDocument()) {
            fileItem.loadDocumentInfo()
            val docInfo = fileItem.document

            // A missing document info records the item name and sets hasFailure, which later
            // blocks the zip step.
            if (docInfo == null) {
                failedItems.add(fileItem.getName())
                hasFailure = true
            } else {
                val docKey = fileItem.documentKey
                // The library item is looked up by its document key (item keys differ from it).
                val classicFileItem = docKey?.let { DocumentManager.findDocument(it) }

                // Failure here means either no library item was found for the key or saving its
                // outlines returned null.
                if (classicFileItem == null ||
                    DocumentManager.saveDocumentOutlines(tempDocumentsPath, classicFileItem, classicFileItem.getName()) == null
                ) {
                    failedItems.add(fileItem.getName())
                    hasFailure = true
                } else {
                    backedUpDocKeys.add(docInfo.key)

                    docInfo.references?.let { refs ->
                        if (refs.isNotEmpty()) {
                            referenceKeysToSearch.addAll(refs)
                        }
                    }
                }

                // Audio keys are collected for any document with info, even if its outline save
                // failed just above.
                val audioRefs = AudioRecordingReferences.DocumentInfoFactory.load(docInfo.key)
                audioRefs?.refs?.forEach { path ->
                    audioKeysToInclude.add(path)
                }
            }
        }
    }

    if (cancelListener.isCanceled) {
        // The reset action is only queued here, so the flags below are set before it may run.
        CoroutineScope(Dispatchers.Main).launch {
            ResetBackupUiAction(activity)()
        }
        activity.isBackingUp = false
        activity.needsRefresh = true

        // Outlines written so far are discarded, and the empty folder is recreated for the next
        // run.
        val tempDir = File(tempDocumentsPath)
        if (tempDir.exists()) {
            tempDir.deleteRecursively()
            tempDir.mkdirs()
        }
    } else {
        try {
            if (audioKeysToInclude.size > 0) {
                val infoText = activity.resources.getString(R.string.progressing_audio_backup_title)
                val msgText = activity.resources.getString(R.string.progressing_audio_backup_msg)
                activity.updateProgress(infoText, msgText)

                val recordingsDir = String.format("%s/%s", basePath, "Recordings")
                val recDirFile = File(recordingsDir)
                // An existing Recordings folder is removed first, so only recordings of this run's
                // documents are staged.
                if (recDirFile.exists()) {
                    recDirFile.deleteRecursively()
                }
                recDirFile.mkdir()

                for (audioKey in audioKeysToInclude) {
                    RestoreFileUtils.ensureAudioFolder(recordingsDir, audioKey)
                }
            }
        } catch (e: Exception) {
            // Any exception while staging audio sets hasFailure, which skips the zip.
            hasFailure = true
        }

        val referenceSaveDir = String.format("%s/%s", basePath, ".Reference")
        val refDirFile = File(referenceSaveDir)
        if (!refDirFile.exists()) {
            refDirFile.mkdirs()
        }

        val referencesToExport = mutableListOf<ReferenceLink>()

        // A reference is exported only when both its destination and its source page paths contain
        // a backed-up document key; the match is by substring.
        if (referenceKeysToSearch.isNotEmpty()) {
            for (refKey in referenceKeysToSearch) {
                val path = ReferenceLink.ReferenceStore.referencePathFor(refKey)
                // References whose stored file cannot be loaded are skipped.
                val refObj = ReferenceLink.ReferenceStore.loadReference(path) ?: continue

                var hasMatch = false
                for (docKey in backedUpDocKeys) {
                    if (refObj.destination.pagePath.contains(docKey)) {
                        hasMatch = true
                        break
                    }
                }

                if (hasMatch) {
                    // The reference is added once for each backed-up key found in its source path.
                    for (docKey in backedUpDocKeys) {
                        if (refObj.source.pagePath.contains(docKey)) {
                            referencesToExport.add(refObj)
                        }
                    }
                }
            }
        }

        if (referencesToExport.isNotEmpty()) {
            for (refObj in referencesToExport) {
                val refDir = File(referenceSaveDir)
                if (!refDir.exists() || !refDir.isDirectory) {
                    refDir.mkdirs()
                }

                // JReferenceTypeAdapter controls the JSON form of each ReferenceLink.
                val gson = GsonBuilder()
                    .registerTypeAdapter(ReferenceLink::class.java, JReferenceTypeAdapter())
                    .create()

                val writer = StringWriter()
                var written = false
                try {
                    gson.toJson(refObj, writer)
                    writer.flush()
                    writer.close()
                    // A serialization error leaves written false, and that reference is skipped
                    // with no failure recorded.
                    written = true
                } catch (e: Exception) {
                }

                if (written) {
                    val json = writer.toString()
                    if (json.isNotEmpty()) {
                        // The file name is the reference's referencePath plus ".references".
                        val outPath = String.format("%s/%s", referenceSaveDir, refObj.referencePath + ".references")
                        // Raw deflate output prefixed by the uncompressed length (8 bytes, little endian)
                        val inputBytes = json.toByteArray()
                        val compressed = ByteArray(inputBytes.size * 16)
                        // nowrap = true produces raw deflate data with no zlib header or checksum.
                        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
                        deflater.setInput(inputBytes)
                        deflater.finish()
                        // A single deflate call into a buffer 16 times the input length holds the
                        // whole output; its return value is the compressed byte count.
                        val compressedLen = deflater.deflate(compressed)

                        // For a 100-byte JSON string, the header is 64 00 00 00 00 00 00 00,
                        // followed by the compressed bytes.
                        val sizeBuf = ByteBuffer.allocate(8)
                        sizeBuf.order(ByteOrder.LITTLE_ENDIAN)
                        sizeBuf.putLong(inputBytes.size.toLong())
                        val sizeBytes = sizeBuf.array()

                        val combined = ByteArray(sizeBytes.size + compressedLen)
                        System.arraycopy(sizeBytes, 0, combined, 0, sizeBytes.size)
                        System.arraycopy(compressed, 0, combined, sizeBytes.size, compressedLen)

                        val bos = ByteArrayOutputStream(combined.size)
                        val fos = FileOutputStream(outPath)
                        // Write errors are swallowed, and the finally block always closes the file
                        // stream.
                        try {
                            bos.write(combined, 0, combined.size)
                            bos.writeTo(fos)
                            bos.close()
                        } catch (e: Exception) {
                        } finally {
                            fos.close()
                        }
                    }
                }
            }
        }

        // The backup folder is wiped on every run, so it holds only the newest archive.
        val backupDir = FileStorage.BitmapDecoder.joinPath(StoragePaths.belvirixPath, "backup")
        val backupDirFile = File(backupDir)
        if (backupDirFile.exists()) {
            backupDirFile.deleteRecursively()
        }
        backupDirFile.mkdirs()

        // A null fileName gives a timestamped default; the pattern puts dots between hours,
        // minutes and seconds and uses the default locale and time zone.
        val backupFileName = fileName ?: (
            "Notekit Backup " +
                SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(System.currentTimeMillis()) +
                ".flex"
            )
        val outputZipPath = backupDir + "/" + backupFileName
        var zipResult: String? = null

        // Any earlier failure leaves zipResult null, which leads to the failure toast below
        // instead of sharing.
        if (!hasFailure) {
            try {
                // A non-null return value is what marks the archive as ready to share.
                zipResult = ZipUtils.zipFileAndRemoveFlx(basePath, outputZipPath, true)
                CoroutineScope(Dispatchers.Main).launch {
                    ReloadBackupUiAction(activity)()
                }
            } catch (e: Exception) {
                // An exception while zipping leaves zipResult null and posts a refresh instead of
                // a reload.
                CoroutineScope(Dispatchers.Main).launch {
                    RefreshBackupUiAction(activity)()
                }
                activity.isBackingUp = false
                activity.needsRefresh = true
            }
        }

        // The staging folder is deleted whether or not the zip succeeded.
        val baseDirFile = File(basePath)
        if (baseDirFile.exists()) {
            baseDirFile.deleteRecursively()
        }

        CoroutineScope(Dispatchers.Main).launch {
            FinishBackupUiAction(activity)()
        }
        activity.isBackingUp = false
        activity.needsRefresh = true

        if (zipResult != null) {
            CoroutineScope(Dispatchers.Main).launch {
                ShareBackupFileAction(outputZipPath, activity, backupFileName, resultListener)()
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                // failedItems holds the names of the documents that failed; it may be empty when
                // the zip itself failed.
                BackupFailedToastAction(activity, failedItems, resultListener)()
            }
        }
    }
}
