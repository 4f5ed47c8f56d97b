package app.document.core

import android.content.Context
import android.util.ArrayMap
import android.util.Log
import app.control.FileUtils
import app.callbacks2.ScrollListener
import app.drawing.model.AnnotationType
import app.drawing.model.GotoItemType
import app.drawing.model.StoragePaths
import app.fileitem.FileItem
import app.fileitem.ItemWithParents
import app.pagestore.PageCacheManager
import app.pdf.session.CacheRegistry
import bookmark.Bookmark
import bookmark.Outline
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexciljsonmodel.jsonmodel.document.Reference2
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import drawing.Drawable2
import geometry.FileStorage
import geometry.ZipUtils
import java.io.File
import java.io.Writer
import java.lang.ref.WeakReference

// Removes pages from documents, removes trash items, sanitises file names,
// restores documents from backups and copies pages inside a document.
object DocumentManager {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var documentItems: MutableList<ItemWithParents>

    //Remove page from document
    fun removePagesFromDocument(documentKey: String, delPageKeys: List<String>, needUpdateReferenceDoclist: ArrayList<String>, inBackground: Boolean): Boolean {
        // Returns false if the document or its page list is missing.
        val documentSession = getDocumentInfo(documentKey) ?: return false
        val currentPages = documentSession.pages ?: return false
        val newPages: ArrayList<DocumentPage> = ArrayList()
        var deletedReferenceKeys: ArrayList<String> = ArrayList()
        var refHighlightsToRemove: ArrayList<Reference2> = ArrayList()
        var refNoteToRemove: ArrayList<Reference2> = ArrayList()
        val cachedPages = PageCacheManager.getDocumentCache(documentKey)
        currentPages.forEach { page ->
            if (delPageKeys.contains(page.key)) {
                // Cached models of pages being deleted get prepare() and saveObjects() before the
                // page is dropped. Uncached pages are just left out.
                if (cachedPages != null) {
                    val pageModel = cachedPages[page.key]
                    if (pageModel != null) {
                        pageModel.prepare()
                        pageModel.saveObjects(setOf(AnnotationType.drawingBallPen.value), true, true)
                    }
                }
            } else {
                // Surviving pages keep their original order.
                newPages.add(page)
            }
        }
        //step remove referhighlights
        documentSession.highlightRefs?.let { refHighlights ->
            refHighlights.forEach { ref ->
                var sourcePage: String? = ref.source.pagePath
                // Highlight references are matched on their source page, note references on their
                // destination page. A path that yields no page key leaves the reference in place.
                sourcePage = StoragePaths.pageKeyFromPath(sourcePage)
                if (sourcePage != null && delPageKeys.contains(sourcePage)) {
                    refHighlightsToRemove.add(ref)
                    // deletedReferenceKeys keeps each key once, so a reference matched as both a
                    // highlight and a note is processed once. The other document's file is added
                    // to the caller's list without duplicates.
                    if (!deletedReferenceKeys.contains(ref.key))
                    {
                        deletedReferenceKeys.add(ref.key)
                        val dstFileName = ref.destination.file
                        if (dstFileName != null && !needUpdateReferenceDoclist.contains(dstFileName))
                        {
                            needUpdateReferenceDoclist.add(dstFileName)
                        }
                    }
                }
            }
            // Matches are collected first and removed afterwards, because removing from
            // highlightRefs while iterating it would break the forEach.
            refHighlightsToRemove.forEach { item ->
                documentSession.highlightRefs?.remove(item)
            }
        }
        //step remove referNotes
        documentSession.noteRefs?.let { refNotes ->
            refNotes.forEach { ref ->
                var destPagePath: String? = ref.destination.pagePath
                destPagePath = StoragePaths.pageKeyFromPath(destPagePath)
                if (destPagePath != null && delPageKeys.contains(destPagePath)) {
                    refNoteToRemove.add(ref)
                    if (!deletedReferenceKeys.contains(ref.key))
                    {
                        deletedReferenceKeys.add(ref.key)
                        val dstFileName = ref.source.file
                        if (dstFileName != null && !needUpdateReferenceDoclist.contains(dstFileName))
                        {
                            needUpdateReferenceDoclist.add(dstFileName)
                        }
                    }
                }
            }
            refNoteToRemove.forEach { item ->
                documentSession.noteRefs?.remove(item)
            }
        }

        if (deletedReferenceKeys.isNotEmpty()) {
            val total = deletedReferenceKeys.size
            for (i in 0 until total) {
                val deletedRefKey = deletedReferenceKeys.getOrNull(i)
                if (deletedRefKey != null) {
                    // In the background, reference entries and files are left as they are. The
                    // info file is still saved below.
                    if (!inBackground) {
                        documentSession.document?.getReferences()?.remove(deletedRefKey)
                        val pathReference2 = Reference2.ReferenceStore.referencePathFor(deletedRefKey)
                        val referenceObject = File(pathReference2)
                        if (referenceObject.exists()) {
                            referenceObject.delete()
                        }
                    }
                }
            }
            documentSession.document?.run {
                saveInfo(getInfoFilePath(), false)
            }
        }
        val docKeyTemp: String = documentSession.docKey
        val document = documentSession.document ?: return false
        val docFolder = document.getDocumentDir() ?: return false
        // The surviving pages are saved even when none are left.
        DocumentPage.PageStore.savePages(docKeyTemp, docFolder, newPages)
        updateDocumentLinks(documentKey)
        // When every page was deleted, the document's item leaves its parent folder, or the
        // top-level list if it has none. Its files are deleted and the list is saved.
        if (newPages.isEmpty()) {
            //remove document from document list
            findFileItem(documentSession.fileKey, true)?.let { item ->
                val mainFolder = item.parentRef?.get() as? FileItem
                if (mainFolder != null) {
                    mainFolder.children?.remove(item)
                } else {
                    CacheRegistry.documentList.remove(item)
                }
                deleteDocumentFiles(item)
                saveDocumentList(false)
            }
        }
        return true
    }

    fun removeTrashItem(fileItemKey: String) {
        val trashItem = findTrashItem(fileItemKey) ?: return
        // The item leaves the list before its files are deleted, and the trash list is saved
        // afterwards. An unknown key returns without any change.
        documentItems.remove(trashItem)
        deleteDocumentFiles(trashItem.fileItem)
        saveTrashList(false)
    }

    fun sanitizeFileName(_originalName: String): String {
        // Each of / NUL \ | : * ? < > " becomes an underscore, so "a/b:c" gives "a_b_c". Length is
        // kept, and other characters pass through unchanged.
        return _originalName.replace("/", "_")
                .replace("\u0000", "_")
                .replace("\\", "_")
                .replace("|", "_")
                .replace(":", "_")
                .replace("*", "_")
                .replace("?", "_")
                .replace("<", "_")
                .replace(">", "_")
                .replace("\"", "_")
    }

    fun restoreDocumentFromBackup(restoreInfo: RestoreInfo, restoreKeyMappingInfo: SearchIndex) {
        // The staging folder is emptied before unzipping, so files from an earlier restore cannot
        // mix into this one.
        val restoreRootPath = FileStorage.BitmapDecoder.joinPath(FileStorage.BitmapDecoder.joinPath(StoragePaths.rootPath, "restore/flexcilbackup"), "Documents")
        val restoreRootFolder = File(restoreRootPath)
        if (restoreRootFolder.exists()) {
            restoreRootFolder.deleteRecursively()
        }
        val retore_target_folder = FileStorage.BitmapDecoder.joinPath(FileStorage.BitmapDecoder.joinPath(StoragePaths.rootPath, "restore/flexcilbackup"), "Documents")
        var filePerDir = File(retore_target_folder)
        if (!filePerDir.exists()) {
            filePerDir.mkdirs()
        }
        // If unzip fails, nothing is restored and nothing is reported.
        if (ZipUtils.unzip(restoreInfo.fileItem.getAbsolutePath(), retore_target_folder)) {
            var documentFolderItem: FileItem? = null
            val restorePosition = restoreInfo.parentKey
            if (restorePosition != null) {
                documentFolderItem = findFileItem(restorePosition, true)
            }
            //update document item
            val documentRestoreFolder = FileStorage.BitmapDecoder.joinPath(retore_target_folder, "info")
            val documentinfo: DocumentInfo
            var baseInfo = DocumentInfo.DocumentInfoLoader.load(documentRestoreFolder)
            if (baseInfo != null) {
                documentinfo = baseInfo
            } else {
                // Without a readable info file the restore stops, leaving the unzipped files in
                // the staging folder.
                return
            }

            // The restored document starts with no references.
            documentinfo.getReferences()?.clear()

            val newDisplayName = documentinfo.getName()
            documentinfo.renameDocument(makeUniqueName(newDisplayName, true, documentFolderItem), false)

            // The old key is copied before regenerateKey() replaces it. wordIndex then maps the
            // old document key to the new one.
            val oldDocKey = String(documentinfo.getKey().toCharArray())
            documentinfo.regenerateKey()
            restoreKeyMappingInfo.wordIndex.put(oldDocKey, String(documentinfo.getKey().toCharArray()))

            val newDocKey = String(documentinfo.getKey().toCharArray())
            val pageMapping = SearchIndex.SearchIndexBuckets()
            // The page mapping is registered under the new key. byName maps attachments, byTag
            // maps pages, and byDate/byPath are filled during annotation copying.
            restoreKeyMappingInfo.pageIndex.put(newDocKey, pageMapping)


            val docFolderPath = documentinfo.getDocumentDir()
            val docFolder = File(docFolderPath)
            if (!docFolder.exists()) {
                docFolder.mkdirs()
            }

            val restorePDFFolder = FileStorage.BitmapDecoder.joinPath(retore_target_folder, "attachment/PDF")
            val pdfDestinationFolder = FileStorage.BitmapDecoder.joinPath(documentinfo.getDocumentDir(), "attachment/PDF")
            val newAttachmentDocList: ArrayMap<String, String> = ArrayMap()
            val restotePDFFileList1: ArrayList<String> = ArrayList()
            val pdfRestoreFolder = File(restorePDFFolder)
            if (pdfRestoreFolder.exists() && pdfRestoreFolder.isDirectory()) {
                pdfRestoreFolder.list()?.let { fileNames ->
                    restotePDFFileList1.addAll(fileNames)
                }
            }

            val attDoclist = documentinfo.getAttachments()
            val byNameMapping = pageMapping.byName
            for ((key, value) in attDoclist) {
                // Attachment keys come from the backup's info file. A key that would resolve
                // outside the restored PDF folder is skipped and never copied.
                if (!isInsideFolder(restorePDFFolder, FileStorage.BitmapDecoder.joinPath(restorePDFFolder, key))) {
                    Log.w("Restore", "wrong Attachment Key")
                    continue
                }
                var newPDFName = FileStorage.BitmapDecoder.generateKey()
                newAttachmentDocList.put(newPDFName, String(value.toCharArray()))
                byNameMapping.put(String(key.toCharArray()), String(newPDFName.toCharArray()))

                FileUtils.copy(FileStorage.BitmapDecoder.joinPath(restorePDFFolder, key), FileStorage.BitmapDecoder.joinPath(pdfDestinationFolder, newPDFName), "restoreBackupFile", true)

                // Listed files are removed here, so the loop below only sees PDF files that have
                // no attachment entry.
                restotePDFFileList1.remove(key)
            }
            // Unlisted PDF files are still copied under a generated name with an empty display
            // value. Their old names go into byNameMapping so pages pointing at them can be
            // remapped.
            if (restotePDFFileList1.isNotEmpty()) {
                for (filename in restotePDFFileList1) {
                    val oldPDFFilename = String(filename.toCharArray())
                    val newPDFFilename = FileStorage.BitmapDecoder.generateKey()
                    newAttachmentDocList.put(newPDFFilename, "")
                    byNameMapping.put(oldPDFFilename, String(newPDFFilename.toCharArray()))

                    FileUtils.copy(FileStorage.BitmapDecoder.joinPath(restorePDFFolder, oldPDFFilename), FileStorage.BitmapDecoder.joinPath(pdfDestinationFolder, newPDFFilename), "restoreBackupFile_1", true)
                }
            }
            // Attachments are replaced as a whole, so only the regenerated names remain.
            documentinfo.getAttachments().clear()
            for ((key, value) in newAttachmentDocList) {
                documentinfo.getAttachments().put(key, value)
            }
            val recordFileName = "audiorecord.refs"
            val restoreRecordPath = FileStorage.BitmapDecoder.joinPath(retore_target_folder, recordFileName)
            val recordFileRestore = File(restoreRecordPath)
            if (recordFileRestore.exists() && recordFileRestore.isFile) {
                FileUtils.copy(restoreRecordPath, FileStorage.BitmapDecoder.joinPath(documentinfo.getDocumentDir(), "audiorecord.refs"), "restoreBackupFile_2", true)
            }
            FileUtils.copy(FileStorage.BitmapDecoder.joinPath(retore_target_folder, "thumbnail"), FileStorage.BitmapDecoder.joinPath(docFolderPath, "thumbnail"), "restoreBackupFile_thum1", true)
            FileUtils.copy(FileStorage.BitmapDecoder.joinPath(retore_target_folder, "thumbnail@2x"), FileStorage.BitmapDecoder.joinPath(docFolderPath, "thumbnail@2x"), "restoreBackupFile_thum2", true)
            FileUtils.copy(FileStorage.BitmapDecoder.joinPath(retore_target_folder, "thumbnail@3x"), FileStorage.BitmapDecoder.joinPath(docFolderPath, "thumbnail@3x"), "restoreBackupFile_thum3", true)


            var reloadDocuments = DocumentPage.PageStore.loadPages(retore_target_folder)
            if (reloadDocuments != null) {
                pageMapping.byTag.let { pageMappingList ->
                    for (page in reloadDocuments) {
                        val oldPageKey = String(page.key.toCharArray())
                        page.regenerateKey()
                        // The current page pointer follows its page to the new key.
                        if (documentinfo.getCurrentPage() == oldPageKey) {
                            documentinfo.setCurrentPage(String(page.key.toCharArray()))
                        }
                        if (page.attachmentPage != null) {
                            val newAttachKey = byNameMapping.get(page.attachmentPage!!.file)
                            if (newAttachKey != null) {
                                page.attachmentPage!!.update(newAttachKey, page.attachmentPage!!.index) // nếu ko tìm đc , vẫn giữ key cũ, ko có gì xảy ra
                            } else {
                                Log.w("Restore", "wrong Attachment Key")
                            }
                        }
                        pageMappingList.put(oldPageKey, String(page.key.toCharArray()))
                    }

                    DocumentPage.PageStore.savePages(documentinfo.getKey(), documentinfo.getDocumentDir(), reloadDocuments)

                    //Update outline
                    val outlineFilePath: String = FileStorage.BitmapDecoder.joinPath(retore_target_folder, "outlines")
                    val outlines = Outline.OutlineUtil.readOutlines(outlineFilePath)
                    if (outlines != null) {
                        remapOutlineLinks(outlines, pageMappingList)
                        Outline.OutlineUtil.writeOutlines(documentinfo.getKey(), FileStorage.BitmapDecoder.joinPath(documentinfo.getDocumentDir(), "outlines"), outlines)
                    }

                    //Update bookmark
                    val bookMarkpath = FileStorage.BitmapDecoder.joinPath(retore_target_folder, "bookmark")
                    val bookmarkList = Bookmark.BookmarkReader.readBookmarks(bookMarkpath)
                    if (bookmarkList != null) {
                        for (mark in bookmarkList) {
                            mark.regenerateKey()
                            // A bookmark whose page is not in the map keeps its old page key.
                            // Every bookmark gets a new key of its own.
                            val pageKey = pageMappingList.get(mark.pageKey)
                            if (pageKey != null) {
                                mark.pageKey = String(pageKey.toCharArray())
                            }
                        }

                        val format = String.format("%s/%s", documentinfo.getDocumentDir(), "bookmark")
                        val bookmarkgBuilder = GsonBuilder()
                        bookmarkgBuilder.b()
                        val bookmarkgGson: Gson = bookmarkgBuilder.create()
                        try {
                            var bookmarkgWriter: Writer
                            bookmarkgWriter = FileStorage.BitmapDecoder.openWriter(format)
                            bookmarkgGson.toJson(bookmarkList, bookmarkgWriter)
                            bookmarkgWriter.flush()
                            bookmarkgWriter.close()
                        } catch (e: Exception) {
                            // ko thể write được
                        }
                    }
                    // This runs only after every page key has been regenerated, because each call
                    // gets the complete old-to-new page map.
                    for ((oldPageKey, newPageKey) in pageMappingList) {
                        copyPageAnnotations(retore_target_folder, oldPageKey, documentinfo.getKey(), documentinfo.getDocumentDir(), newPageKey, pageMappingList, pageMapping.byDate, pageMapping.byPath)
                    }

                    //Add document to list
                    val researchFileItem = FileItem(documentinfo)
                    // A Drawable2 parent holds the new item as a child, with a weak
                    // back-reference. Otherwise the item is added to the top-level list.
                    if (documentFolderItem is Drawable2) {
                        researchFileItem.parentRef = WeakReference<Drawable2>(documentFolderItem)
                        documentFolderItem.addChild(researchFileItem)
                    } else {
                        CacheRegistry.documentList.add(researchFileItem)
                    }
                    documentinfo.saveInfo(documentinfo.getInfoFilePath(), false)
                    saveDocumentList(false)
                    Log.d("UpdateDocItem", "onModified Entired Restore: " + documentinfo.getKey())
                }
            } else {
                // No pages could be loaded, so the new document folder is deleted, along with the
                // attachments and thumbnails already copied into it.
                docFolder.deleteRecursively()
                Log.w("Restore", "Fail Restore Because page is Empty.")
            }
        }
    }

    fun copyPagesToDocument(context: Context, documentKey: String, copyPageKeys: List<String>, needUpdateDocList: ArrayList<String>, callback: ScrollListener) {
        //copy to another or same
        var pagelist = getDocumentInfo(documentKey)?.pages
        // Both the missing-page path and a false result report through onDismiss; only success
        // calls onComplete.
        if (pagelist == null) {
            callback.onDismiss()
            return
        }
        // posMax becomes the index after the last selected page. With pages selected at 1 and 3 it
        // is 4; with none found it is 0.
        var posMax = -1
        for (i in 0 until pagelist.size) {
            val page = pagelist.getOrNull(i)
            if (page != null) {
                if (copyPageKeys.contains(page.key)) {
                    if (i > posMax) posMax = i
                }
            }
        }
        posMax++
        val fromInfo = getDocumentInfo(documentKey)
        val toInfo = getDocumentInfo(documentKey)
        var fromList: ArrayList<DocumentPage>?=null
        fromList = fromInfo?.pages
        var toList: ArrayList<DocumentPage>?=null
        toList = toInfo?.pages
        if (fromList == null || toList == null) {
            callback.onDismiss()
            return
        }
        var newListPageKey: ArrayList<Drawable2> = ArrayList()
        var newList: ArrayList<DocumentPage> = ArrayList()
        var allkeyOldNew: ArrayMap<String, String> = ArrayMap()
        for (i in 0 until fromList.size) {
            val page = fromList.getOrNull(i)
            if (page != null) {
                if (copyPageKeys.contains(page.key)) {
                    // The copy gets a fresh key. allkeyOldNew maps original to copy, and newList
                    // keeps the originals in document order.
                    val newPage = page.copy()
                    newListPageKey.add(newPage)
                    allkeyOldNew.put(page.key, newPage.key)
                    newList.add(page)
                }
            }
        }
        if (documentKey != documentKey) {
            //copy to another doc
            if (newList.isNotEmpty()) {
                processPages(fromInfo, newList,  false,
                    DocumentSaveTask(
                        documentKey,
                        context,
                        newListPageKey,
                        allkeyOldNew,
                        newList,
                        fromInfo,
                        toInfo,
                        toList,
                        posMax,
                        needUpdateDocList,
                        callback
                    )
                )
            }
        } else {
            //in same doc
            if (appendDocumentPages(fromInfo, toInfo, documentKey, newListPageKey, toList, allkeyOldNew, posMax, false, needUpdateDocList, CallbackAdapter(callback))) {
                callback.onComplete()
            } else callback.onDismiss()
        }
    }

    private fun isInsideFolder(baseFolder: String, filePath: String): Boolean {
        return try {
            val basePath = File(baseFolder).canonicalPath
            val targetPath = File(filePath).canonicalPath
            // The separator is appended so a sibling such as "/x/PDF2" does not count as inside
            // "/x/PDF". canonicalPath resolves ".." and links first. The base folder itself, and
            // any path that cannot be resolved, count as outside.
            targetPath.startsWith(basePath + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    fun remapOutlineLinks(outlines: List<Outline>, pageMaping: ArrayMap<String, String>) {
        var linkKey: String? = null
        for (outline in outlines) {
            // Every outline gets a new key. Only goto_ links are remapped, and an unknown link
            // keeps its old value with a warning.
            outline.regenerateKey()
            if (outline.actionType != null && outline.actionType == GotoItemType.goto_.value) {
                linkKey = pageMaping.get(outline.link)
                if (linkKey != null) {
                    outline.link = linkKey
                } else {
                    Log.w("Restore", "wrong link Key")
                }
            }
            if (outline.children.isNotEmpty()) {
                // Children are remapped with the same map, to any depth.
                remapOutlineLinks(outline.children, pageMaping)
            }
        }
    }
}
