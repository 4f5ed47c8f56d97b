package app.document.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.ArrayMap
import android.util.Log
import app.backup.BackupItem
import app.control.DrawingResources
import app.drawing.model.StoragePaths
import app.fileitem.FileItem
import app.fileitem.ItemListWrapper
import app.fileitem.ItemWithParents
import app.pdf.session.CacheRegistry
import app.pdf.session.FileHelper
import app.pdf.session.PdfDocumentSession
import bookmark.Outline
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfDocumentSaveFlags
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexciljsonmodel.jsonmodel.fileitem.JBelvirixDocumentListAdapter
import com.google.gson.Gson
import geometry.FileStorage
import globalsearch.GlobalSearchViewModel
import processing.PdfProcessingHost
import template.AttachmentInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.util.Locale
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Process-wide singleton that holds document list state and the routines that import, restore,
 * copy and check documents.
 */
object DocumentManager {
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    val loadExecutor: DragAnimatorListener = DragAnimatorListener()
    var documentItems: List<ItemWithParents> = ArrayList()
    var cachedDocumentRef: WeakReference<GlobalSearchViewModel>? = null

    var basePath: String? = null

    fun convertImageToPdf(imagePath: String, parentPath: String, temporaryImagePdfPath: String) {
        var bitmap: Bitmap? = BitmapFactory.decodeFile(imagePath)
        bitmap = FileStorage.BitmapDecoder.limitBitmapSize(bitmap)
        // A failed decode gives null, and then nothing is written to temporaryImagePdfPath.
        if (bitmap != null) {
            val pdfDocument = android.graphics.pdf.PdfDocument()
            // The page is sized in PDF points equal to the bitmap's pixel size after limiting. A
            // 1200x800 bitmap gives a 1200x800-point single page.
            val pageInfo =
                android.graphics.pdf.PdfDocument.PageInfo.Builder(
                    bitmap.width,
                    bitmap.height,
                    1
                ).create()
            val page = pdfDocument.startPage(pageInfo)
            val canvas = page.canvas
            val paint = Paint()
            // -1 is opaque white (0xFFFFFFFF). For drawBitmap only the paint's alpha matters, so
            // the bitmap is drawn fully opaque.
            paint.color = -1
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            pdfDocument.finishPage(page)
            // Write errors are swallowed. Callers must check that the output file exists rather
            // than rely on this call.
            try {
                val parentFile = File(parentPath)
                if (!parentFile.exists()) {
                    parentFile.mkdirs()
                }
                val fileOutputStream = FileOutputStream(temporaryImagePdfPath)
                pdfDocument.writeTo(fileOutputStream)
                pdfDocument.close()
                fileOutputStream.close()
            } catch (e: Exception) {
            }
        }
    }

    fun copyItemTree(
        source: List<Outline>?,
        out: Outline,
        noteIdMap: ArrayMap<String, String>
    ) {
        if (source == null) return
        // out always gets a fresh child list, even when source is empty. A null source leaves out
        // unchanged.
        out.setChildren(ArrayList())
        for (it in source) {
            // Links found in noteIdMap are rewritten to the mapped id. Links that are not found
            // keep their original value.
            val newDest: String = (noteIdMap[it.link] ?: it.link)
            val node =
                Outline(it.name, newDest, it.actionType?.toInt() ?: 0, it.pageNumber)
            copyItemTree(it.children, node, noteIdMap)
            out.children.add(node)
        }
    }

    fun collectFlexFiles(
        directory: File,
        parentId: String?
    ): ArrayList<RestoreInfo> {
        var backupItem: BackupItem? = null
        var colorItemIdx = 0
        var name: String? = null
        var itemId: String? = null
        val srcAbsPath = directory.absolutePath

        val loadPath = "${directory.absolutePath}/.itemInfo"
        val loadFile = File(loadPath)
        // A missing .itemInfo has length 0. setInput(bArr, 8, -8) then throws, and the outer catch
        // leaves backupItem null, so the name falls back to the directory name.
        val size = loadFile.length().toInt()
        val bArr = ByteArray(size)
        var fileInputStream: FileInputStream? = null
        try {
            fileInputStream = FileInputStream(loadFile)
            fileInputStream.read(bArr)
        } catch (e: Exception) {
        } finally {
            fileInputStream?.close()
        }

        try {
            var bVar: String? = null
            try {
                // Skip the 8-byte header; the rest is raw deflate data.
                val inflater = Inflater(true)
                inflater.setInput(bArr, 8, size - 8)
                // Output is capped at 16 times the stored size, because inflate stops when the
                // buffer is full. A 1,000-byte file can yield at most 16,000 decoded bytes.
                val bytes = ByteArray(size * 16)
                val decompress = inflater.inflate(bytes)
                inflater.end()
                // Only the decompress bytes actually produced are decoded, not the whole buffer.
                bVar = String(bytes, 0, decompress, Charsets.UTF_8)
            } catch (e2: UnsupportedEncodingException) {
                bVar = null
            } catch (e3: DataFormatException) {
                bVar = null
            }
            if (bVar != null) {
                // The inflated text is URL-decoded before parsing. Any exception here also ends
                // with backupItem null.
                backupItem = Gson().c(
                    StringReader(
                        URLDecoder.decode(
                            bVar,
                            "UTF-8"
                        )
                    ), BackupItem::class.java
                ) as BackupItem?
            } else {
                backupItem = null
            }
        } catch (e: Exception) {
            backupItem = null
        }

        if (backupItem != null) {
            val itemColor = backupItem.color
            val colors = DrawingResources.folderColorDrawableList
            val colorItem = colors.size
            // Picks the first palette entry whose color matches. If nothing matches, colorItemIdx
            // ends as 0.
            for (i in 0 until colorItem) {
                val colorEntry = colors.getOrNull(i)
                if (colorEntry != null && colorEntry.color == itemColor) {
                    colorItemIdx = i
                    break
                } else {
                    colorItemIdx = 0
                }
            }
            val fileName = backupItem.name
            name = if (fileName != null) fileName else directory.absolutePath.substringAfterLast("/")
        }
        // Covers both a missing backup item and a null stored name. "/a/b/Work" gives "Work".
        if (name == null) {
            name = srcAbsPath.substringAfterLast("/")
        }

        // The folder is created before its contents are walked, so subfolders and .flx files get
        // this itemId as their parent.
        itemId = createFileItem(parentId, colorItemIdx, name, null, true)

        val createdItem = findFileItem(itemId, true)
        if (backupItem != null) {
            if (createdItem != null) {
                createdItem.setFavorite(backupItem.favorite)
            }
            if (createdItem != null) {
                createdItem.setDates(backupItem.createDate, backupItem.modifiedDate)
            }
        }

        val restoreInfos = ArrayList<RestoreInfo>()
        // listFiles returns null on an I/O error or a non-directory. The folder is still created,
        // and an empty list is returned.
        val subFiles = directory.listFiles()
        if (subFiles != null) {
            val len = subFiles.size
            var i = 0
            while (i < len) {
                val subFile = subFiles[i]
                if (subFile.isDirectory) {
                    // Depth-first: each subdirectory becomes a child folder, and its .flx files
                    // are collected into the same result list.
                    restoreInfos.addAll(collectFlexFiles(subFile, itemId))
                } else {
                    val fileName2 = subFile.path
                    // The suffix check is case-sensitive. "notes.flx" matches, and "notes.FLX"
                    // does not.
                    val suffix = fileName2.substringAfterLast("/").substringAfterLast(".")
                    if (suffix == "flx") {
                        restoreInfos.add(RestoreInfo(subFile, itemId))
                    }
                }
                i++
            }
        }
        return restoreInfos
    }

    fun checkDocumentPassword(fileItemKey: String, attachmentKey: String, plainPassword: String): Boolean {
        val findItem = findFileItem(fileItemKey, true)
            ?: return false
        val docInfo = findItem.document ?: return false
        // The attachment file is attachmentPdfDir/attachmentKey.
        val file = String.format("%s/%s", *arrayOf<Any>(docInfo.attachmentPdfDir, attachmentKey))
        if (!androidx.activity.i_2.y(file)) {
            return false
        }
        try {
            val itemChild = FileHelper.docKeysInProgress
            // The file path is acquired under this lock and released on both the success and the
            // exception path.
            synchronized(itemChild) {
                FileHelper.acquireFilePath(file)
                Log.d("##T Pdfium", String.format("checkPasswordDocument!!! file name in -  %s", *arrayOf<Any>(file)))
                val pdfDocument =
                    PdfDocument(file, plainPassword, true)
                exportDocument(docInfo, pdfDocument, false, null)
                findItem.updateModifiedDate()
                pdfDocument.close()
                Log.d("##T Pdfium", String.format("checkPasswordDocument!!!  file name out, %s,", *arrayOf<Any>(file)))
                FileHelper.releaseFilePath(file)
            }
        } catch (e: Exception) {
            FileHelper.releaseFilePath(file)
            return false
        }
        // The password is recorded only after the document opened and exported successfully.
        docInfo.putAttachment(attachmentKey, plainPassword, false)
        findItem.setType(docInfo.type)
        docInfo.saveInfo(docInfo.infoFilePath, false)
        saveDocumentList(false)
        return true
    }

    fun validateItemKeys(keys: Set<String?>?): Boolean {
        // A null key set counts as valid.
        keys ?: return true
        val allNoteKeys = r.d_2<String>()
        // First pass collects the document key of every document item in the set. Keys that don't
        // resolve, or aren't documents, are skipped.
        for (noteKey in keys) {
            if (noteKey != null) {
                val docItem: FileItem? = findFileItem(noteKey, true)
                if (docItem == null || !docItem.isDocument || docItem.documentKey == null) {
                    continue
                }
                val documentKey = docItem.documentKey!!

                val inputChars: CharArray = documentKey.toCharArray()
                allNoteKeys.add(String(inputChars))
            }
        }
        // Second pass requires every knowledge-box destination and note-ref source to point at a
        // document collected above. The first one outside the set returns false.
        for (itemKey in keys) {
            if (itemKey != null) {
                val docItem: FileItem = findFileItem(itemKey, true) ?: continue
                val knowledgeBox = PdfDocumentSession(docItem)
                val knowledgeBoxes = knowledgeBox.knowledgeBoxes
                if (knowledgeBoxes != null) {
                    for (outline in knowledgeBoxes) {
                        if (!allNoteKeys.contains(outline.destination.documentKey)) {
                            return false
                        }
                    }
                }
                val noteRefs = knowledgeBox.noteRefs
                if (noteRefs != null) {
                    for (noteRef in noteRefs) {
                        if (!allNoteKeys.contains(noteRef.source.documentKey)) {
                            return false
                        }
                    }
                }
            }
        }
        return true
    }

    fun clearCachedDocuments() {
        val cache =CacheRegistry.documentCache
        // Each session is reset while it is still reachable, before the map is cleared.
        for ((_, session) in cache) {
            PdfDocumentSession.resetSession(session)
        }
        cache.clear()
        CacheRegistry.noteListCache.clear()
    }

    fun loadDocumentList(filePath: String): Boolean {
        val fromJson = com.google.gson.d_2()
        fromJson.c(ItemListWrapper::class.java, JBelvirixDocumentListAdapter())
        val gson = fromJson.a()
        val documentListFile = File(filePath)
        if (!documentListFile.isFile || !documentListFile.exists()) {
            return false
        }
        // A file without an extractable JSON block is rejected before parsing.
        val body = extractJsonBlock(FileReader(filePath).readText())
        if (body == null) {
            return false
        }
        return try {
            val wrapper = gson.e(
                ItemListWrapper::class.java,
                body
            ) as ItemListWrapper?
            if (wrapper != null) {
                // The loaded items replace the root list and are then saved back.
                CacheRegistry.rootList = wrapper.items
                saveDocumentList(true)
                return true
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    fun processDocumentsRecursively(
        context: Context,
        startSession: PdfDocumentSession,
        targetSession: PdfDocumentSession,
        highlightRefs: MutableMap<String, PdfDocument>,
        noteRefs: List<ReferenceItem>,
        idMap: String,
        sameFiles: List<DocumentPage>,
        lastRawNotePageInfo: Map<String, String>,
        startItemIdx: Int,
        startPageIdx: Int,
        startNotePageInfos: Int,
        lastSameFiles: List<String>,
        lastNoteId: Map<String, String>,
        hasNote: Boolean,
        lastPage: List<String>,
        callback: ProgressCallback
    ) {
        var outOfBounds: Boolean
        // Processes noteRefs one entry per call, starting at startNotePageInfos. Running past the
        // end reports onEnd.
        if (startNotePageInfos >= noteRefs.size) {
            callback.onEnd()
            return
        }
        // outOfBounds marks the last entry of noteRefs. It is passed to copyPageMapping and gates
        // onBegin after the recursion.
        if (startNotePageInfos == noteRefs.size - 1) {
            outOfBounds = true
        } else {
            outOfBounds = false
        }
        val rawNotePageInfo: ReferenceItem? = noteRefs.getOrNull(startNotePageInfos)

        if (rawNotePageInfo == null) {
            callback.onEnd()
            return
        }
        val targetDocument = targetSession.document

        if (targetDocument == null) {
            callback.onEnd()
            return
        }
        val page = rawNotePageInfo.page
        val itemKey = targetDocument.key
        val arrayList = ArrayList<DocumentPage>()
        if (rawNotePageInfo.hasPageAttachment) {
            val attachmentKey = rawNotePageInfo.attachmentKey
            var existingFileName: String? = null
            val path = targetDocument.templateInfoPath

            var exists = false
            for (attachmentInfo in loadTemplateInfo(path).items) {
                if (attachmentInfo.sourceKey == attachmentKey) {
                    exists = true
                    existingFileName = attachmentInfo.fileName
                    break
                }
            }
            val strList = ArrayList<String>()
            strList.add(rawNotePageInfo.pageKey)
            // The attachment branch is asynchronous. The next entry is processed from inside
            // onDocumentReady, not after processPages returns.
            processPages(startSession, strList, false, object : PdfProcessingHost.PdfDocumentCallback {

                override fun onDocumentReady(document: PdfDocument) {
                    val finalFilePath: String
                    val attachmentDir = StoragePaths.attachmentDirectory(itemKey)
                    val generatedName = androidx.appcompat.app.j_2.f("toString(...)")
                    // Locale.ROOT keeps the generated file name independent of the device locale.
                    val upperCase = generatedName.toUpperCase(Locale.ROOT)
                    val pageReference = page.reference
                    // Without a template entry for this sourceKey, the page is saved as a new
                    // attachment file and registered. Otherwise the stored file name is reused.
                    if (!exists) {
                        if (pageReference != null) {
                            val format = String.format("%s/%s", attachmentDir, upperCase)
                            if (!document.saveAsCopy(
                                    context,
                                    format,
                                    PdfDocumentSaveFlags.NO_INCREMENTAL
                                )
                            ) {
                                // A failed copy stops the whole run; no later entries are
                                // processed.
                                callback.onEnd()
                                return
                            }
                            pageReference.setValue(upperCase, 0)
                        }
                        val annotationNote = AttachmentInfo(attachmentKey, upperCase)
                        saveTemplateInfo(
                            this@DocumentManager,
                            path,
                            annotationNote,
                            "copyPagesForPageAttachmentCopy"
                        )
                        targetDocument.putAttachment(upperCase, "", true)
                        finalFilePath = upperCase
                    } else {
                        val storedName = existingFileName
                        if (storedName != null) {
                            finalFilePath = storedName
                        } else {
                            finalFilePath = upperCase
                        }
                        if (pageReference == null) {
                        } else {
                            pageReference.setValue(finalFilePath, 0)
                        }
                    }
                    // The processed document is kept under the attachment file name it ended up
                    // with.
                    highlightRefs[finalFilePath] = document
                    arrayList.add(page)

                    if (copyPageMapping(rawNotePageInfo, startSession, targetSession, itemKey, arrayList, sameFiles, lastSameFiles, lastRawNotePageInfo, startItemIdx, lastNoteId, hasNote, lastPage, outOfBounds)) {
                        processDocumentsRecursively(
                            context,
                            startSession,
                            targetSession,
                            highlightRefs,
                            noteRefs,
                            idMap,
                            sameFiles,
                            lastRawNotePageInfo,
                            startItemIdx + 1,
                            startPageIdx,
                            startNotePageInfos + 1,
                            lastSameFiles,
                            lastNoteId,
                            hasNote,
                            lastPage,
                            callback
                        )
                        if (outOfBounds) {
                            callback.onBegin()
                        }
                    } else {
                        callback.onEnd()
                    }
                }

                override fun onError(code: PdfProcessingHost.PdfErrorCode) {
                }

                override fun onProcessorReady(processor: PdfProcessor) {
                }
            })
        } else {
            val pageReference = page.reference
            // Plain pages point at idMap at startPageIdx. Only this branch advances startPageIdx,
            // so attachment pages don't consume a page index.
            pageReference?.setValue(idMap, startPageIdx)
            arrayList.add(page)
            targetDocument.putAttachment(idMap, "", true)
            // Reports the noteRefs index just handled, not a count.
            callback.onPage(startNotePageInfos)
            if (copyPageMapping(
                    rawNotePageInfo, startSession, targetSession, itemKey, arrayList, sameFiles, lastSameFiles,
                    lastRawNotePageInfo, startItemIdx, lastNoteId, hasNote, lastPage, outOfBounds
                )
            ) {
                processDocumentsRecursively(
                    context, startSession, targetSession, highlightRefs, noteRefs, idMap, sameFiles,
                    lastRawNotePageInfo, startItemIdx + 1, startPageIdx + 1, startNotePageInfos + 1,
                    lastSameFiles, lastNoteId, hasNote, lastPage, callback
                )
                if (outOfBounds) {
                    callback.onBegin()
                }
            } else {
                callback.onEnd()
            }
        }
    }

    interface ProcessingListener {
        fun onStart()
        fun onProgress(current: Int, total: Int)
        fun isCancelled(): Boolean
        fun onComplete(mappedResult: String)
        fun onEnd()
    }

    interface ProgressCallback {
        fun onBegin()
        fun onPage(pageCount: Int)
        fun onEnd()
    }
}
