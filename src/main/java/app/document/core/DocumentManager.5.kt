package app.document.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import android.util.SizeF
import app.audio.AudioPlayer
import app.bookmark.AudioBookmarkSync
import app.control.DrawingResources
import app.control.FileUtils
import app.control.TaskEvent
import app.control.send
import app.drawing.model.DocumentKind
import app.drawing.model.StoragePaths
import app.fileitem.FileItem
import app.fileitem.ItemWithParents
import app.fileitem.ItemWithParentsListWrapper
import app.pdf.session.CacheRegistry
import app.pdf.session.FileHelper
import app.pdf.session.PdfDocumentSession
import save.SaveManager
import geometry.FileStorage
import geometry.ViewUtils
import geometry.ZipUtils
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfError
import com.belvirix.androidpdfium.PdfPage
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexciljsonmodel.jsonmodel.fileitem.JBelvirixDocumentTrashListAdapter
import com.google.gson.GsonBuilder
import events.EventDispatcher
import references.AudioRecordingReferences
import java.io.File
import java.io.FileReader

object DocumentManager {
    var documentItems: List<ItemWithParents> = emptyList()

    fun loadTrashList() {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.c(ItemWithParentsListWrapper::class.java, JBelvirixDocumentTrashListAdapter())
        val gson = gsonBuilder.create()

        val path = StoragePaths.getTrashListPath()
        val file = File(path)
        // A missing or non-regular trash file leaves documentItems unchanged. A parse failure is
        // only logged, so the previous list is kept.
        if (!file.isFile || !file.exists()) {
            return
        }

        FileReader(path).use { reader ->
            try {
                val wrapper = gson.fromJson(reader, ItemWithParentsListWrapper::class.java)
                documentItems = wrapper.getItems()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun appendDocumentPages(
        sourceSession: PdfDocumentSession,
        targetSession: PdfDocumentSession,
        targetDocKey: String,
        copiedPages: List<DocumentPage>,
        targetPages: MutableList<DocumentPage>,
        pageKeyMap: Map<String, String>,
        insertIndex: Int,
        isSameDocument: Boolean,
        processedKeys: MutableList<String>,
        progressListener: (Int) -> Unit
    ): Boolean {
        // Copy each mapped source page to its target key.
        pageKeyMap.entries.forEachIndexed { progress, (sourceKey, targetKey) ->
            copyPage(
                sourceSession,
                sourceKey,
                targetSession,
                targetKey,
                isSameDocument,
                pageKeyMap,
                processedKeys
            )
            // Progress is the zero-based position of the entry in pageKeyMap, not a count of pages
            // done.
            progressListener(progress)
        }

        // Insert into the target document's page list.
        if (insertIndex in 0 until targetPages.size) {
            // An index outside 0 until size appends instead. With 5 pages, an insertIndex of 5 or
            // -1 adds the copies after page 5.
            targetPages.addAll(insertIndex, copiedPages)
        } else {
            targetPages.addAll(copiedPages)
        }

        // By this point the pages are already copied and targetPages is already changed. A false
        // result only means nothing was saved, linked, or recorded in processedKeys.
        val docKey = targetSession.document?.getKey() ?: return false
        val docDir = targetSession.document?.getDocumentDir() ?: return false
        DocumentPage.PageStore.savePages(docKey, docDir, targetPages)
        updateDocumentLinks(targetDocKey)
        // The target key is recorded only after a successful save.
        processedKeys += targetDocKey
        return true
    }

    fun makeDocument(
        pdfPath: String,
        destPath: String,
        name: String,
        type: DocumentKind,
        thumbnail: Bitmap?,
        copyright: String,
        listener: ProcessingListener
    ): FileItem? {
        val documentInfo = DocumentInfo(name, type, destPath, copyright)
        val documentKey = documentInfo.getDocumentDir()
        val rootDir = File(documentKey)
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }
        // Clears any cancel state left by an earlier task, so this run is not aborted at once by
        // the checks below.
        send.cancelAllRequested = false
        send.cancelRequested = false
        send.cancelContentId = null
        // Copy the source PDF into the document's attachment folder.
        val fullPdfPath = FileStorage.BitmapDecoder.joinPath(documentInfo.getAttachmentPdfDir(), documentInfo.getKey())
        try {
            if (FileUtils.copyFile(pdfPath, fullPdfPath, "makeDocument", true)) {
                try {
                    FileHelper.acquireFilePath(fullPdfPath)
                    Log.d(
                        "##T Pdfium",
                        String.format("makeDocument!!! file name in -  %s", fullPdfPath)
                    )

                    // Open the copied PDF; a password error marks the document as locked.
                    val pdfDoc = PdfDocument(fullPdfPath, destPath, true)
                    val hasCoverThumbnail: Boolean
                    // A caller-supplied thumbnail is only used for notes and planners, and only if
                    // it has not been recycled. Otherwise hasCoverThumbnail stays false.
                    if (thumbnail != null && (type == DocumentKind.type_note || type == DocumentKind.type_planner) && !thumbnail.isRecycled()) {

                        // Copy the provided thumbnail into the document folder before exporting the rest of the document.
                        FileStorage.BitmapDecoder.saveBitmap(
                            bitmap = thumbnail,
                            path = FileStorage.BitmapDecoder.joinPath(
                                documentKey,
                                "thumbnail"
                            ),
                            format = Bitmap.CompressFormat.JPEG,
                            quality = 100
                        )
                        hasCoverThumbnail = true
                    } else {
                        hasCoverThumbnail = false
                    }

                    // On cancel, the partial document folder is deleted, the PDF is closed, and
                    // the path taken by acquireFilePath is released, all before returning null.
                    // listener.onStart() is how this method reports an abort, not the start of
                    // work.
                    if (listener.isCancelled() || send.isCancelled()) {
                        FileStorage.BitmapDecoder.deleteFile(documentKey)
                        listener.onStart()
                        pdfDoc.close()
                        Log.d("##T Pdfium", String.format("makeDocument!!!  file name out, %s,", fullPdfPath))
                        FileHelper.releaseFilePath(fullPdfPath)
                        return null
                    }

                    // Build the document contents from the opened PDF.
                    exportDocument(documentInfo, pdfDoc, hasCoverThumbnail, object :
                        ProcessingListener {
                        // exportDocument calls onStart on cancel, so this posts TaskEvent.Canceled
                        // rather than a start event.
                        override fun onStart() {
                            EventDispatcher.getDefault().post(TaskEvent.Canceled)
                            listener.onStart()
                        }

                        override fun onProgress(current: Int, max: Int) {
                            EventDispatcher.getDefault().post(TaskEvent.Progress(current, max))
                            listener.onProgress(current, max)
                        }

                        override fun isCancelled(): Boolean {
                            val isActuallyCancelled =
                                listener.isCancelled() || send.cancelRequested && "contentId".length > 0 && "contentId" == send.cancelContentId
                            return isActuallyCancelled
                        }

                        override fun onEnd() {
                            EventDispatcher.getDefault().post(TaskEvent.Ended)
                        }

                        override fun onComplete(documentName: String) {
                            // The event carries the name passed to makeDocument, while the
                            // listener receives the name reported by exportDocument.
                            EventDispatcher.getDefault().post(TaskEvent.Start(name))
                            listener.onComplete(documentName)
                        }
                    })
                    pdfDoc.close()

                    Log.d("##T Pdfium", String.format("makeDocument!!!  file name out, %s,", fullPdfPath))
                    FileHelper.releaseFilePath(fullPdfPath)
                    if (listener.isCancelled() || send.isCancelled()) {
                        FileStorage.BitmapDecoder.deleteFile(documentKey)
                        listener.onStart()
                        return null
                    }
                } catch (e3: PdfError) {
                    // The file path is released first, because none of the branches below reach
                    // the release calls in the try block.
                    FileHelper.releaseFilePath(fullPdfPath)
                    if (listener.isCancelled() || send.cancelRequested && "contentId".length > 0 && "contentId" == send.cancelContentId) {
                        val createdDir = File(documentKey)
                        if (createdDir.exists()) {
                            createdDir.delete()
                        }
                        listener.onStart()
                        return null
                    }
                    // Only error code 4 takes the locked-PDF path. Every other PdfError falls
                    // through, fires onStart, and still ends at the saveInfo below.
                    if (e3.errorCode.value == 4) {

                        // Protected PDFs get a fallback paper thumbnail and the locked-PDF type.
                        val thumbnailBitmap = DrawingResources.createPaperBitmap()
                        if (thumbnailBitmap != null) {
                            FileStorage.BitmapDecoder.saveBitmap(
                                bitmap = thumbnailBitmap,
                                path = FileStorage.BitmapDecoder.joinPath(
                                    documentKey,
                                    "thumbnail"
                                ),
                                format = Bitmap.CompressFormat.JPEG,
                                quality = 100
                            )
                        }
                        val documentItem = FileItem(documentInfo)
                        documentItem.setType(DocumentKind.type_lockpdf.value)
                        documentInfo.saveInfo(documentInfo.getInfoFilePath(), false)
                        listener.onEnd()
                        return documentItem
                    }
                    listener.onStart()
                    e3.printStackTrace()
                }
            } else {
                try {
                    FileStorage.BitmapDecoder.deleteFile(documentKey)
                } catch (_: Exception) {
                }
                listener.onStart()
            }
        } catch (unused: Exception) {
            listener.onStart()
        }
        // This point is reached after a successful export, after a non-lock PdfError, after a
        // failed copy, and after any other exception. In each case the info file is written and an
        // item is returned.
        documentInfo.saveInfo(documentInfo.getInfoFilePath(), false)
        listener.onEnd()
        return FileItem(documentInfo)
    }

    /**
     * Deletes the files and folders of a document item; folders are handled recursively.
     */
    fun deleteDocumentFiles(item: FileItem) {
        // For a folder item only its children are processed. Nothing is removed here for the
        // folder entry itself.
        if (item.isDirectory()) {
            item.getChildren()?.forEach { deleteDocumentFiles(it) }
        } else {
            // If the info file cannot be loaded, references, audio links, and cache are skipped,
            // but the document folder below is still removed.
            val documentInfo = DocumentInfo.DocumentInfoLoader.load(item.getInfoPath())

            documentInfo?.getReferences()?.let { references ->
                // 각 참조 ID(references)를 실제 파일 경로(.references 확장자)로 변환
                val baseRefPath = "${StoragePaths.userFilesPath}/Reference"
                references.forEach { ref ->
                    val filePath = "$baseRefPath/${ref}.references"
                    File(filePath).let {
                        if (it.exists() && it.isFile) {
                            it.delete()
                        }
                    }
                }
            }
            val docKey = documentInfo?.getKey()
            if (docKey != null) {
                // 문서와 연결된 오디오 녹음에서 이 문서를 분리
                AudioRecordingReferences.DocumentInfoFactory.load(docKey)?.audioKeys?.forEach { audioKey ->
                    AudioBookmarkSync.SyncFilePaths.loadSyncInfoFor(audioKey, false).let { syncInfo ->
                        if (syncInfo != null) {
                            syncInfo.removeDocument(docKey)
                            // An audio recording is deleted only once no document refers to it
                            // anymore.
                            if (syncInfo.documentInfo.isEmpty()) {
                                AudioPlayer.deleteAudioDir(audioKey)
                            }
                        }
                    }
                }
            }

            // 캐시 폴더 정리
            documentInfo?.getKey()?.let { key ->
                val cachePath = "${StoragePaths.userCachePath}/Documents/$key"
                val cacheDir = File(cachePath)
                if (cacheDir.exists() && cacheDir.isDirectory) {
                    cacheDir.deleteRecursively()
                }
            }

            // 마지막으로 문서 폴더 자체 삭제
            val docDirPath = item.getDocumentDirPath()
            val docDir = File(docDirPath)
            if (docDir.exists() && docDir.isDirectory) {
                docDir.deleteRecursively()
            }
        }
    }

    fun generateCoverThumbnail(documentKey: String) {
        val documentItem = CacheRegistry.findDocumentItem(documentKey) ?: return
        val document = documentItem.getDocument() ?: return
        // A document that uses its own cover keeps it, so the generated first-page thumbnail is
        // skipped.
        if (document.isUseCover()) return

        // Use the open session if there is one, else create one for the item.
        val session = CacheRegistry.openDocument(documentKey) ?: PdfDocumentSession(documentItem)
        val firstPage = session.pages?.firstOrNull() ?: return
        val pageKey = firstPage.getKey()
        // A first page with no attachment page has no PDF to render. Its thumbnail is built from a
        // white background plus the overlay only.
        val isImageOnlyPage = firstPage.getAttachmentPage() == null
        val pageSize = session.getPageSize(0)
        val intSize = android.util.Size(pageSize.width.toInt(), pageSize.height.toInt())

        try {
            val thumbnailPath = StoragePaths.getDocumentThumbnailPath(documentKey)

            // The page's overlay image is stored as `<pageKey>_a`.
            var overlayPath = FileStorage.BitmapDecoder.joinPath(
                StoragePaths.getDocumentFolderPath(documentKey),
                "${pageKey}_a"
            )
            val overlayFile = File(overlayPath)

            if (isImageOnlyPage) {
                // The page size is fitted into a 600 by 600 bound, and the overlay is stretched to
                // that size.
                val targetSize = ViewUtils.fitSize(intSize, SizeF(600f, 600f))
                val targetWidth = targetSize.width.toInt()
                val targetHeight = targetSize.height.toInt()
                val bitmap = Bitmap.createBitmap(
                    targetWidth,
                    targetHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)

                // Start from an opaque white background.
                canvas.drawColor(Color.argb(1.0f, 1.0f, 1.0f, 1.0f))

                // Draw the overlay on top if it exists.
                if (overlayFile.exists()) {
                    val overlayBitmap = BitmapFactory.decodeFile(overlayPath)
                    canvas.drawBitmap(
                        overlayBitmap,
                        Rect(0, 0, overlayBitmap.width, overlayBitmap.height),
                        Rect(0, 0, targetWidth, targetHeight),
                        SaveManager.bitmapPaint
                    )
                }
                FileStorage.BitmapDecoder.saveBitmap(
                    bitmap = bitmap,
                    path = thumbnailPath,
                    format = Bitmap.CompressFormat.PNG,
                    quality = 90
                )
            } else {
                var pageBitmap: Bitmap? = null
                val baseDocumentPath = StoragePaths.getDocumentFolderPath(documentKey)
                val sourcePagePath = FileStorage.BitmapDecoder.joinPath(baseDocumentPath, pageKey)
                // The sources are tried in order: a stored page bitmap, then the cached attachment
                // document, then opening the attachment PDF with any stored decrypted password.
                if (File(sourcePagePath).exists()) {
                    pageBitmap = BitmapFactory.decodeFile(sourcePagePath)
                } else {
                    val attachmentFileName = firstPage.getAttachmentPage()?.getFile()
                    val attachmentPageIndex = firstPage.getAttachmentPage()?.getIndex()
                    if (attachmentFileName != null && attachmentPageIndex != null) {
                        val attachmentDoc = FileHelper.getAttachment(attachmentFileName)
                        if (attachmentDoc != null && attachmentDoc.hasPage(attachmentPageIndex, "makeFirstPageToCoverImage")) {
                            val pdfPage: PdfPage? = attachmentDoc.getPage(attachmentPageIndex)
                            if (pdfPage != null) {
                                val size = pdfPage.pageInfo.size
                                val coverBitmap = Bitmap.createBitmap(
                                    size.width.toInt(),
                                    size.height.toInt(),
                                    Bitmap.Config.ARGB_8888
                                )
                                pdfPage.renderPageWithBitmap(
                                    coverBitmap,
                                    0,
                                    0,
                                    size.width.toInt(),
                                    size.height.toInt(),
                                    0,
                                    0
                                )
                                pageBitmap = coverBitmap
                            }
                        }
                        if (pageBitmap == null) {
                            val password = if (document.getDecryptedAttachments()
                                    .containsKey(attachmentFileName)
                            ) {
                                // An attachment with no stored password is opened with an empty
                                // password.
                                document.getDecryptedAttachments()[attachmentFileName] ?: ""
                            } else {
                                ""
                            }
                            val att_pdf_file_path = FileStorage.BitmapDecoder.joinPath(
                                document.getAttachmentPdfDir(),
                                attachmentFileName
                            )
                            val attDoc = PdfDocument(att_pdf_file_path, password, true)
                            val attPage: PdfPage? = attDoc.loadPage(0)
                            if (attPage != null) {
                                val size = attPage.pageInfo.size
                                val bitmap = Bitmap.createBitmap(
                                    size.width.toInt(),
                                    size.height.toInt(),
                                    Bitmap.Config.ARGB_8888
                                )
                                attPage.renderPageWithBitmap(
                                    bitmap,
                                    0, 0,
                                    size.width.toInt(),
                                    size.height.toInt(),
                                    0, 0
                                )
                                attPage.close()
                                pageBitmap = bitmap
                            }
                            attDoc.close()
                        }
                    }
                }
                // If no source produced a bitmap, the method returns without touching the modified
                // date.
                if (pageBitmap == null) return
                // BitmapFactory.decodeFile returns an immutable bitmap, and Canvas needs a mutable
                // one. The copy with mutable set to true allows the overlay to be drawn onto it.
                val baseBitmap = pageBitmap.copy(Bitmap.Config.ARGB_8888, true)
                if (overlayFile.exists()) {
                    val canvas = Canvas(baseBitmap)
                    val coverOverlayBitmap = BitmapFactory.decodeFile(overlayPath)
                    canvas.drawBitmap(
                        coverOverlayBitmap,
                        Rect(
                            0, 0, coverOverlayBitmap.width, coverOverlayBitmap.height
                        ),
                        Rect(
                            0, 0, pageBitmap.width, pageBitmap.height
                        ),
                        SaveManager.bitmapPaint
                    )
                    FileStorage.BitmapDecoder.saveBitmap(
                        bitmap = baseBitmap,
                        path = thumbnailPath,
                        format = Bitmap.CompressFormat.PNG,
                        quality = 90
                    )
                } else {
                    FileStorage.BitmapDecoder.saveBitmap(
                        bitmap = pageBitmap,
                        path = thumbnailPath,
                        format = Bitmap.CompressFormat.PNG,
                        quality = 90
                    )
                }
            }
        } catch (e: Exception) {
        }
        documentItem.updateModifiedDate()
    }

    fun saveDocumentOutlines(
        cachePath: String,
        fileItem: FileItem,
        fileName: String
    ): String {
        val fileItemKeyList = fileItem.getAncestorKeys()
        var savePath = cachePath
        val fileItemList = ArrayList<Pair<String, FileItem>>()
        if (fileItemKeyList.isNotEmpty()) {
            for (key in fileItemKeyList) {
                val subFileItem = findFileItem(key, true)
                subFileItem?.let {
                    if (it.getName().isNotEmpty()) {
                        // Each ancestor with a non-empty name adds one sanitized folder level. An
                        // unnamed ancestor adds no level but is still recorded with the current
                        // path.
                        savePath = "$savePath/${sanitizeFileName(it.getName())}"
                    }
                    fileItemList.add(Pair(savePath, it))
                }
            }
        }
        var dir = File(savePath)
        if (dir.exists() == false) {
            dir.mkdirs()
        }
        val documentOutlinePath = "${fileItem.getDocumentDirPath()}/outlines"
        val documentOutline = File(documentOutlinePath)
        // An empty outlines file is removed so it is not packed into the archive.
        if (documentOutline.exists() && documentOutline.length() <= 0) {
            documentOutline.delete()
        }
        // Each ancestor's info is saved into its own folder level, so the folder chain mirrors the
        // item's ancestry.
        for ((fileItemKey, fileItemInfo) in fileItemList) {
            fileItemInfo.saveInfo(fileItemKey)
        }

        val originalFile = File("$savePath/$fileName.flx")
        var saveFile = "$savePath/$fileName.flx"
        try {
            // An existing .flx of the same name is not overwritten. A unique name is chosen
            // against the parent item. If that lookup throws, the original name is kept.
            if (originalFile.exists()) {
                val parentRef = fileItem.getParentRef()
                val parentFileItem = parentRef?.get() as? FileItem
                saveFile =
                    "$savePath/${makeUniqueName(fileName, true, parentFileItem)}.flx"
            }
        } catch (_: Exception) {
        }
        val path = fileItem.getDocumentDirPath()
        // The info file is saved before zipping so the archive holds the current state.
        fileItem.saveInfo(path)
        // Returns whatever string ZipUtils.zipFile gives for the archive at saveFile.
        return ZipUtils.zipFile(path, saveFile, false)
    }

    /**
     * In makeDocument, onStart doubles as the abort and cancel signal, while onEnd marks a
     * document that was kept.
     */
    interface ProcessingListener {
        fun onStart()
        fun onProgress(current: Int, max: Int)
        fun isCancelled(): Boolean
        fun onComplete(documentName: String)
        fun onEnd()
    }
}
