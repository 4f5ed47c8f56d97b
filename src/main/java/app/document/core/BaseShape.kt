package app.document.core

import android.content.Context
import android.util.ArrayMap
import com.belvirix.androidpdfium.PdfNewPageConfiguration
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.androidpdfium.PdfProcessorConfiguration
import com.belvirix.androidpdfium.PdfRotation
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexciljsonmodel.jsonmodel.document.Reference2
import app.drawing2.PageRect
import app.fileitem.FileItem
import app.fileitem.ItemWithParents
import app.network.AccountNameResolver
import app.pdf.processing.PdfProcessingHost
import app.pdf.session.FileHelper
import app.pdf.session.PdfDocumentSession

object BaseShape {

    fun processPages(
        documentSession: PdfDocumentSession,
        pages: ArrayList<DocumentPage>,
        isFlattened: Boolean,
        callback: PdfProcessingHost.PdfDocumentCallback
    ) {
        val delegate = PdfProcessingHost(callback)
        val exportSessionArray = ArrayList<ExportSession>()

        // Consecutive pages of the same attachment file form one session;
        // a page index that repeats within a file starts a new session.
        var exportSession: ExportSession? = null
        for (item in pages) {
            val key = item.getKey()
            // A page without an attachment page has a null key and index 0.
            var currentKey: String? = null

            val attachmentPage = item.getAttachmentPage()
            if (attachmentPage != null) {
                currentKey = attachmentPage.getFile()
            }
            var pageIndex = 0
            val attachmentPage1 = item.getAttachmentPage()
            if (attachmentPage1 != null) {
                pageIndex = attachmentPage1.getIndex()
            }
            val frame = PageRect(item.getFrame())
            val rotation = item.getRotation()

            if (exportSession == null) {
                exportSession = ExportSession(currentKey)
                exportSession.pages.add(ExportSession.ExportPageInfo(key, pageIndex, frame, rotation))
                continue
            }
            if (exportSession?.key == currentKey) {
                val pages = exportSession?.pages
                // With no attachment key haveIt is always false, so consecutive pages without an
                // attachment file all stay in one session whatever their index.
                val haveIt = currentKey != null && ((pages?.any { it.pageIndexInFile == pageIndex }) ?: true)
                if (!haveIt) {
                    exportSession?.pages?.add(
                        ExportSession.ExportPageInfo(
                            key,
                            pageIndex,
                            frame,
                            rotation
                        )
                    )
                    continue
                }
            }
            exportSession?.let { exportSessionArray.add(it) }
            exportSession = ExportSession(currentKey)
            exportSession.pages.add(ExportSession.ExportPageInfo(key, pageIndex, frame, rotation))
        }
        // The loop leaves the last session open, so it is added here. An empty page list produces
        // no session, and the processor still runs.
        exportSession?.let { exportSessionArray.add(it) }
        val processConfiguration = PdfProcessorConfiguration(null)
        val floatArray = ArrayList<Float>()
        var index = 0
        var pages: ArrayList<ExportSession.ExportPageInfo>
        try {
            for (item in exportSessionArray) {
                val key: String? = item.key
                pages = item.pages
                // Flattened output, or a page with no attachment, is rebuilt as a new page from
                // its frame and rotation rather than imported from the source file.
                if (isFlattened || key == null) {
                    for (item2 in pages) {
                        processConfiguration.addNewPage(index, PdfNewPageConfiguration(
                            PageConfigurer(item2)))
                        index += 1
                    }
                    continue
                }
                // Attachments are loaded only when this key is not already available.
                if (!FileHelper.hasAttachment(key)) {
                    FileHelper.loadAttachments(documentSession)
                }
                // When the attachment or its document cannot be loaded, the whole session is
                // skipped and index is not advanced, so later pages move up in the output.
                val attachment = FileHelper.getAttachment(key) ?: continue
                val document = attachment.document ?: continue
                val arrayList2 = ArrayList<Int>()
                for (exportPageInfo in pages) {
                    // Only imported pages add a rotation here. Pages added through PageConfigurer
                    // contribute none.
                    floatArray.add(exportPageInfo.pageRotate)
                    arrayList2.add(exportPageInfo.pageIndexInFile)
                }
                // Pages are imported in session order at the running output index. For example, a
                // session of 3 pages at index 2 fills output positions 2 to 4 and moves index to
                // 5.
                processConfiguration.importPageList(index, document, arrayList2.toIntArray())
                index += arrayList2.size
            }
            for (x in floatArray.indices) {
                val value = floatArray[x]
                // Values other than 0, 90, 180 and 270 map to ROTATION_0.
                val rotation: PdfRotation =
                    if (value == 0.0f) {
                        PdfRotation.ROTATION_0
                    } else if (value == 90.0f) {
                        PdfRotation.ROTATION_90
                    } else if (value == 180.0f) {
                        PdfRotation.ROTATION_180
                    } else if (value != 270.0f) {
                        PdfRotation.ROTATION_0
                    } else {
                        PdfRotation.ROTATION_270
                    }
                processConfiguration.rotatePage(x, rotation)
            }
            // Results and errors from processing reach the callback through the delegate.
            val pdfProcessor = PdfProcessor(processConfiguration)
            pdfProcessor.setDelegate(delegate)
            pdfProcessor.processDocument()
        } catch (e: Exception) {
        }
    }

    fun copyPageMapping(
        copySource: TemplateAttachmentCopyData,
        srcDocItem: PdfDocumentSession,
        dstDocItem: PdfDocumentSession,
        targetFileKey: String,
        newPages: List<DocumentPage>,
        pages: MutableList<DocumentPage>,
        srcPageKeys: MutableList<String>,
        pageKeyMappings: MutableMap<String, String>,
        insertIndex: Int,
        referenceKeyMap: MutableMap<String, String>,
        isFlattened: Boolean,
        needUpdateDocList: MutableList<String>,
        isTemplate: Boolean
    ): Boolean {
        val srcPageKey = copySource.copyPage.getKey()
        val dstPageKey = copySource.addNewPage.getKey()
        srcDocItem.document?.getDocumentDir()?.let { sourceDocDir ->
            dstDocItem.document?.getDocumentDir()?.let { targetDocDir ->
                dstDocItem.document?.let { targetDocInfo ->
                    srcDocItem.document?.let { sourceDocInfo ->
                        BaseShape.copyPageAnnotations(sourceDocDir, srcPageKey, targetDocInfo.getKey(), targetDocDir, dstPageKey, pageKeyMappings, referenceKeyMap, null)
                        // srcPageKeys accumulates across calls, so a link is kept only when both
                        // of its pages have been copied by this call or an earlier one.
                        if (!srcPageKeys.contains(srcPageKey)) {
                            srcPageKeys.add(srcPageKey)
                        }
                        CacheThumbCopier.copyPageThumbnails(sourceDocInfo.getKey(), srcPageKey, targetDocInfo.getKey(), dstPageKey)
                        // Links are copied only for a flattened template copy.
                        if (isFlattened && isTemplate) {
                            // Copy the links between copied pages; links whose other end is not copied are removed.
                            val docKey = targetDocInfo.getKey()
                            val mappingRef = ArrayMap<String, String>()
                            val affectedFiles1 = ArrayList<String>()
                            val refsToRemove = ArrayList<Reference2>()
                            var found = false
                            var lastSrcRefPageKey: String? = null
                            var destNoteKey: String? = null
                            var noteKey: String? = null
                            val highlightRefList = srcDocItem.highlightRefs
                            if (highlightRefList != null) {
                                for (ref in highlightRefList) {
                                    val srcRefPageKey = ref.getSource().getPageKey()
                                    if (srcRefPageKey != null) {
                                        if (srcPageKeys.contains(srcRefPageKey)) {
                                            noteKey = ref.getTarget().getPageKey()
                                            // The note page was not copied, so the highlight ref
                                            // and the first note ref targeting that page are
                                            // queued for removal instead of being duplicated.
                                            if (!srcPageKeys.contains(noteKey)) {
                                                val noteRefList = srcDocItem.noteRefs
                                                if (noteRefList != null) {
                                                    for (noteRef in noteRefList) {
                                                        val noteRefPageKey = noteRef.getTarget().getPageKey()
                                                        if (noteRefPageKey == null || noteRefPageKey != noteKey) {
                                                            continue
                                                        }
                                                        refsToRemove.add(ref)
                                                        refsToRemove.add(noteRef)
                                                        break
                                                    }
                                                }
                                                found = false
                                            } else {
                                                val mappedPageKey = pageKeyMappings[srcRefPageKey]
                                                if (mappedPageKey != null) {
                                                    val srcHighlightRefKey2 = ref.duplicate()
                                                    val srcHighlightKey = srcHighlightRefKey2.getSource().getAnnotationKey()
                                                    if (srcHighlightKey != null && referenceKeyMap.containsKey(srcHighlightKey)) {
                                                        srcHighlightRefKey2.getSource().setPage(docKey, mappedPageKey)
                                                        val destHighlightKey = srcHighlightRefKey2.getTarget().getAnnotationKey()
                                                        if (destHighlightKey != null && referenceKeyMap.containsKey(destHighlightKey)) {
                                                            val targetRef = referenceKeyMap.getOrDefault(destHighlightKey, destHighlightKey)
                                                            srcHighlightRefKey2.getTarget().setAnnotation(docKey, mappedPageKey, targetRef)
                                                        }
                                                    }
                                                    srcHighlightRefKey2.regenerateKey()
                                                    // mappingRef maps each old reference key to its
                                                    // regenerated key. It drives the key replacement in
                                                    // the other documents below.
                                                    mappingRef[ref.getKey()] = srcHighlightRefKey2.getKey()
                                                    val refDocKey = srcHighlightRefKey2.getTarget().getDocumentKey()
                                                    if (refDocKey != null && !affectedFiles1.contains(refDocKey)) {
                                                        affectedFiles1.add(refDocKey)
                                                    }
                                                    targetDocInfo.addReferenceKey(srcHighlightRefKey2.getKey())
                                                    destNoteKey = mappedPageKey
                                                    found = true
                                                }
                                            }
                                        }
                                        // This is set for every highlight ref with a source page,
                                        // copied or not. After the loop it holds the source page
                                        // of the last such ref, while noteKey holds the target
                                        // page of the last ref whose source page was copied.
                                        lastSrcRefPageKey = srcRefPageKey
                                    }
                                }
                            }
                            // destNoteKey is set only when a highlight ref was duplicated, so note
                            // refs are examined only after at least one highlight copy.
                            if (destNoteKey != null && lastSrcRefPageKey != null) {
                                var noteRefKey: String? = null
                                val noteRefList = srcDocItem.noteRefs
                                if (noteRefList != null) {
                                    for (ref in noteRefList) {
                                        val srcDestPageKey = ref.getTarget().getPageKey()
                                        if (noteKey == srcDestPageKey) {
                                            if (!srcPageKeys.contains(lastSrcRefPageKey)) {
                                                val highlightRefList2 = srcDocItem.highlightRefs
                                                if (highlightRefList2 != null) {
                                                    for (highlightRef in highlightRefList2) {
                                                        val highlightPageKey = highlightRef.getSource().getPageKey()
                                                        if (highlightPageKey == null || highlightPageKey != lastSrcRefPageKey) {
                                                            continue
                                                        }
                                                        refsToRemove.add(highlightRef)
                                                        refsToRemove.add(ref)
                                                        break
                                                    }
                                                }
                                                found = false
                                                continue
                                            }
                                            val srcHighlightRefKey = ref.getTarget().getAnnotationKey()
                                            val mappedPageKey = pageKeyMappings[noteKey]
                                            if (mappedPageKey != null) {
                                                noteRefKey = mappedPageKey
                                                val srcHighlight = ref.duplicate()
                                                if (srcHighlightRefKey != null && referenceKeyMap.containsKey(srcHighlightRefKey)) {
                                                    srcHighlight.getSource().setPage(docKey, destNoteKey)
                                                    val targetRef = referenceKeyMap.getOrDefault(srcHighlightRefKey, srcHighlightRefKey)
                                                    srcHighlight.getTarget().setAnnotation(docKey, mappedPageKey, targetRef)
                                                }
                                                srcHighlight.regenerateKey()
                                                mappingRef[ref.getKey()] = srcHighlight.getKey()
                                                val refDocKey = srcHighlight.getSource().getDocumentKey()
                                                if (refDocKey != null && !affectedFiles1.contains(refDocKey)) {
                                                    affectedFiles1.add(refDocKey)
                                                }
                                                targetDocInfo.addReferenceKey(srcHighlight.getKey())
                                                found = true
                                                continue
                                            }
                                        }
                                    }
                                }
                                // found reflects only the most recent link handled. A removal
                                // after an earlier copy clears it, so the save and the rewrite of
                                // other documents' reference keys happen only when the last
                                // handled link was copied.
                                if (found) {
                                    targetDocInfo.save(targetDocInfo.getFilePath(), false)
                                    affectedFiles1.forEach { fileKey ->
                                        val docItem = findDocument(fileKey)
                                        if (docItem != null) {
                                            val d1 = DocumentInfo.DocumentInfoLoader.load(docItem.getDocumentFilePath())
                                            if (d1 != null && d1.getReferenceKeys() != null) {
                                                var bRemoved = false
                                                val affectedFiles2 = ArrayList<String>()
                                                val affectedFiles3 = ArrayList<String>()
                                                d1.getReferenceKeys()?.let { addedFiles ->
                                                    for (affectedFile in addedFiles) {
                                                        // Each document touched by a copied link gets its
                                                        // old reference keys swapped for the new ones and is
                                                        // queued in needUpdateDocList. A document with no
                                                        // matching key is not saved.
                                                        if (mappingRef.containsKey(affectedFile)) {
                                                            bRemoved = true
                                                            affectedFiles2.add(affectedFile)
                                                            affectedFiles3.add(mappingRef[affectedFile] ?: affectedFile)
                                                        }
                                                    }
                                                    if (bRemoved) {
                                                        d1.getReferenceKeys()?.removeAll(affectedFiles2)
                                                        d1.getReferenceKeys()?.addAll(affectedFiles3)
                                                        needUpdateDocList.add(String(d1.getKey().toCharArray()))
                                                        d1.save(d1.getFilePath(), false)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Thumbnails of the linked highlight page and note page are
                                    // copied under their new page keys.
                                    if (noteRefKey != null && noteKey != null) {
                                        CacheThumbCopier.copyPageThumbnails(sourceDocInfo.getKey(), lastSrcRefPageKey, docKey, destNoteKey)
                                        CacheThumbCopier.copyPageThumbnails(sourceDocInfo.getKey(), noteKey, docKey, noteRefKey)
                                    }
                                }
                                // Each removed ref is taken out of the source session and
                                // detached, and the target document is saved after every removal.
                                refsToRemove.forEach {
                                    srcDocItem.removeRef(it)
                                    it.detach()
                                    targetDocInfo.save(targetDocInfo.getFilePath(), false)
                                }
                            }
                        }
                    }

                }
            }
        }

        // A negative or out-of-range insertIndex appends. For example, with 4 pages, an index of 4
        // or -1 both append at the end.
        if (insertIndex >= 0 && insertIndex < pages.size) {
            pages.addAll(insertIndex, newPages)
        } else {
            pages.addAll(newPages)
        }
        // Returns true only when the destination has a document, key and directory. The pages are
        // saved whether or not any links were copied.
        dstDocItem.document?.let { document ->
            document.getKey()?.let { documentKey ->
                dstDocItem.document?.getDocumentDir()?.let { targetDocumentDir ->
                    DocumentPage.PageStore.savePages(documentKey, targetDocumentDir, pages)
                    // A template copy also refreshes links for the target file and marks it for
                    // update.
                    if (isTemplate) {
                        updateDocumentLinks(targetFileKey)
                        needUpdateDocList.add(targetFileKey)
                    }
                    return true
                }
            }
        }
        return false
    }

    fun exportSelectedPages(
        fileItemKey: String,
        pageKeys: List<String>,
        isFlattened: Boolean,
        callback: PdfProcessingHost.PdfDocumentCallback
    ) {
        findFileItem(fileItemKey, true)?.let { fileItem ->
            val documentSession = PdfDocumentSession(fileItem)
            val slicedList = arrayListOf<DocumentPage>()
            documentSession.pages?.let { pageList ->
                for (item in pageList) {
                    // Selected pages keep their order in the document, not the order of pageKeys,
                    // and a repeated key selects a page only once.
                    if (pageKeys.contains(item.getKey()))
                        slicedList.add(item)
                }
            }
            if (slicedList.isNotEmpty()) {
                processPages(documentSession, slicedList, isFlattened, callback)
                return
            }
        }
        // Reached when the file item is missing or no page matched. A started export returns
        // before this.
        callback.onError(PdfProcessingHost.PdfErrorCode.OTHERS)
    }

    /**
     * Reading either property before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var basePath: String
    lateinit var documentItems: List<ItemWithParents>

    fun makeDeviceFileName(context: Context, fileName: String): String {
        var fileName = fileName
        val deviceName = AccountNameResolver.getAccountName(context)
        // An empty account name leaves the name unchanged. Otherwise "notes" with account "tab"
        // becomes "notes_tab".
        if (deviceName == "") {
            return fileName
        }
        fileName = fileName + "_" + deviceName
        return fileName
    }

    fun renameFile(editFileKey: String, name: String) {
        findFileItem(editFileKey, true)?.let { fileItem ->
            if (fileItem.getName() == name)
                return
            fileItem.loadDocumentInfo()
            val isDocument = fileItem.isDocument
            val fileItemObject = fileItem.cachedReference()?.get()
            val fileItem2 = fileItemObject as? FileItem
            val newFileName = makeUniqueName(name, isDocument, fileItem2)
            fileItem.rename(newFileName, true)
            fileItem.updateModifiedDate()
            // The document list is saved after the rename so the new name and date persist.
            saveDocumentList(false)
        }
    }

}
