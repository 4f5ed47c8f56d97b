package app.document.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.ArrayMap
import com.belvirix.androidpdfium.PdfBookmark
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexciljsonmodel.jsonmodel.fileitem.JBelvirixDocumentTrashListAdapter
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem
import com.google.gson.GsonBuilder
import app.drawing.model.GotoItemType
import app.drawing.model.StoragePaths
import app.fileitem.FileItem
import app.fileitem.ItemWithParents
import app.fileitem.ItemWithParentsListWrapper
import app.filemanager.option.DocumentSortType
import app.control.NaturalOrder
import app.mainui.FragmentType
import app.pdf.session.CacheRegistry
import app.pdf.session.PdfDocumentSession
import app.pdf.settings.AppSettings
import app.callbacks2.ScrollListener
import app.document.info.PageEntryList
import globalsearch.GlobalSearchViewModel
import bookmark.Outline
import geometry.FileStorage
import render.PageRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID

object DocumentManager {
    const val MAX_CACHE_SIZE: Int = 999
    const val LARGE_LIMIT: Int = 9999

    var cachedDocumentRef: WeakReference<GlobalSearchViewModel>? = null

    const val TEMP_SUFFIX: String = "_b"

    var basePath: String? = null

    val loadExecutor: FileCacheManager = FileCacheManager()

    val documentStore: FavoriteListManager = FavoriteListManager()
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    var documentItems: MutableList<ItemWithParents> = mutableListOf<ItemWithParents>()

    fun getDocumentByKey(documentKey: String): PdfDocumentSession? {
        return CacheRegistry.openDocument(documentKey)
    }

    /**
     * Returns the item's name, or "" when the key is unknown.
     */
    fun getDocumentPath(dockey: String): String {

        val fileItem = CacheRegistry.findDocumentItem(dockey) ?: return ""
        return fileItem.getName()
    }

    /**
     * Returns the file name of the first template whose key matches. It returns null for a null
     * item or when nothing matches.
     */
    fun findTemplatePath(templateInfoList: PageEntryList, item: TemplateItem?): String? {

        if (item == null) {
            return null
        }
        for (attachment in templateInfoList.templates) {
            if (attachment.key == item.key) {
                return attachment.fileName
            }
        }
        return null
    }

    /**
     * Builds the tree depth first: each child is filled with its own subtree before it is added to
     * the parent. The parent gets a new children list only when the bookmark has children.
     */
    fun buildBookmarkTree(parent: Outline, item: PdfBookmark, docPages: ArrayList<DocumentPage>) {

        val children = item.getChildren()
        if (children.size <= 0) return
        parent.setChildren(ArrayList())
        for (childItem in children) {
            val itemName = childItem.getName() ?: ""
            val targetPageIndex = childItem.getDestination()?.getPageIndex()
            val itemAction = if (targetPageIndex == null) GotoItemType.none else GotoItemType.goto_
            var targetPageKey = ""
            if (targetPageIndex != null) {
                // An index past the end of docPages leaves the key empty, but the item keeps goto_
                // and the raw index.
                val documentPage = docPages.getOrNull(targetPageIndex)
                if (documentPage != null) {
                    targetPageKey = documentPage.key ?: ""
                }
            }

            val outlineChildItem =
                Outline(itemName, targetPageKey, itemAction.getValue(), targetPageIndex)
            buildBookmarkTree(outlineChildItem, childItem, docPages)

            parent.getChildren().add(outlineChildItem)
        }
    }


    /**
     * With withChildren, each top-level item's subtree is searched before the next top-level item,
     * so the first match in list order wins.
     */
    fun findFileItem(fileItemKey: String, withChildren: Boolean): FileItem? {
        val docList = CacheRegistry.documentList
        for (item in docList) {
            if (item.key == fileItemKey) {
                return item
            } else if (withChildren) {
                val subItem = item.findByKey(fileItemKey, withChildren)
                if (subItem != null) {
                    return subItem
                }
            }
        }
        return null
    }

    /**
     * Returns the first top-level note or planner, or the first note found inside a top-level
     * directory, whichever comes first in list order. A directory with no note moves on to the
     * next top-level item.
     */
    fun findDefaultItem(): FileItem? {

        val docList = CacheRegistry.documentList
        docList.forEach { item ->

            if (item.isNote || item.isPlanner) {
                return item
            }
            if (item.isDirectory) {
                val ni = item.findFirstNote() ?: return@forEach
                return ni
            }

        }
        return null
    }

    /**
     * Same walk as findDefaultItem, but at the top level any document matches.
     */
    fun findRootItem(): FileItem? {

        val docList = CacheRegistry.documentList
        docList.forEach { item ->

            if (item.isDocument) {
                return item
            }
            if (item.isDirectory) {
                val ni = item.findFirstNote() ?: return@forEach
                return ni
            }

        }
        return null
    }

    /**
     * Write errors are printed and swallowed, so callers cannot tell whether the trash list was
     * saved.
     */
    fun saveTrashList(saveNow: Boolean) {

        val trashListGsonBuilder = GsonBuilder().registerTypeAdapter(
            ItemWithParentsListWrapper::class.java,
            JBelvirixDocumentTrashListAdapter()
        )
        val trashListGson = trashListGsonBuilder.create()
        try {
            val path = StoragePaths.getTrashListPath()
            val writer = FileStorage.openWriter(path)
            trashListGson.toJson(ItemWithParentsListWrapper(documentItems), writer)
            writer.flush()
            writer.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun countAllFolders(): Int {
        var i = 0
        for (item in CacheRegistry.documentList) {

            if (item.isDirectory) {
                i++
                i += countFolders(item)
            }

        }
        return i
    }

    /**
     * Counts directories below item, not item itself. For A containing B containing C, this
     * returns 2 for A, and countAllFolders returns 3.
     */
    fun countFolders(item: FileItem): Int {
        var counted = 0

        if (item.isDirectory) {
            val items = item.getChildren()
            if (items != null) for (subItem in items) {
                if (subItem.isDirectory) {
                    counted++
                    counted += countFolders(subItem)
                }
            }
        }

        return counted
    }

    /**
     * Lists folder names under Documents that no known, cached or open document claims, and only
     * those whose "info" file loads. Plain files are ignored. A missing or unreadable root gives
     * an empty list.
     */
    fun listOrphanDocuments(): List<String> {

        val documentPath = String.format("%s/%s", StoragePaths.userFilesPath, "Documents")
        val documentRoot = File(documentPath)
        if (!documentRoot.exists()) {
            return emptyList()
        }

        val uniqueDocs = getAllDocuments()
        val orphans = arrayListOf<String>()

        val rootFiles = documentRoot.listFiles()
        rootFiles?.forEach { folderItem ->

            if (folderItem.isDirectory) {

                val folderName = folderItem.name
                val docKey = String(folderName.toCharArray())

                if (!uniqueDocs.contains(docKey)) {

                    //skip folders that still belong to a known document
                    val knownItem = CacheRegistry.findDocumentItem(docKey)
                    if (knownItem != null) {
                        return@forEach
                    }

                    val docItem = findOpenDocument(docKey)
                    if (docItem != null) {
                        return@forEach
                    }

                    //add this item to the list of orphan items if it holds a readable info file
                    val docFolderPath = String.format(
                        "%s/%s",
                        documentPath,
                        docKey
                    )
                    val docFolder = File(docFolderPath)
                    if (docFolder.exists() && docFolder.isDirectory) {
                        val docPath = String.format("%s/%s", docFolderPath, "info")
                        val docInfo = DocumentInfo.DocumentInfoLoader.load(docPath)
                        if (docInfo != null) {
                            orphans.add(docKey)
                        }
                    }
                    return@forEach
                }
            }
        }

        return orphans.toList()
    }

    fun findTrashItem(fileItemKey: String): ItemWithParents? {
        documentItems.forEach { item ->
            if (item.fileItem.key == fileItemKey) {
                return item
            }
        }
        return null
    }

    /**
     * Reorders documentItems by the trash sort setting and returns that same list object, so later
     * changes to documentItems show in the result.
     */
    fun rebuildTrashList(): List<ItemWithParents> {

        val list = arrayListOf<FileItem>()
        documentItems.forEach { item ->
            list.add(item.fileItem)
        }

        val sortedList = sortFileItems(list, FragmentType.FRAGMENT_TRASH)

        documentItems.clear()
        sortedList.forEach { item ->
            documentItems.add(ItemWithParents(item))
        }

        return documentItems
    }

    fun getAllFileItems(): ArrayList<FileItem> {

        val allItems = arrayListOf<FileItem>()

        // Keys with no matching item, searched at any depth, are dropped without notice.
        val refList = loadExecutor.getFileKeys()
        refList.forEach { key ->

            val fileItem = findFileItem(key, true)
            if (fileItem != null) {
                allItems.add(fileItem)
            }
        }

        return allItems
    }

    /**
     * Returns the first of two bracketed blocks, but only when the trimmed second block is a
     * prefix of it. The split must yield exactly two parts on "][" or on "]\n[", otherwise null.
     * For example "[1,2][1" splits into "[1,2" and "1", giving "[1,2]" and "[1"; the first starts
     * with the second, so "[1,2]" is returned. A "][" inside a string value changes the part count
     * and gives null.
     */
    fun extractJsonBlock(json: String): String? {
        var splittedList = json.split("][")
        if (splittedList.size != 2) {
            splittedList = json.split("]\n[")
            if (splittedList.size != 2) {
                return null
            }
        }
        val firstPtr = splittedList.firstOrNull() ?: return null
        val lastPtr = splittedList.lastOrNull() ?: return null

        val new1f = firstPtr + "]"
        val newl = "[" + lastPtr.trim()

        if (!new1f.startsWith(newl)) {
            return null
        }
        return new1f
    }

    fun sortFileItems(items: List<FileItem>, fragmentType: FragmentType): ArrayList<FileItem> {

        val foldersAZ = arrayListOf<FileItem>()
        val filesAZ = arrayListOf<FileItem>()

        items.forEach { item ->
            if (item.isDirectory) {
                foldersAZ.add(item)
            } else {
                filesAZ.add(item)
            }
        }

        val fileList = arrayListOf<FileItem>()

        var all: java.util.ArrayList<FileItem> = foldersAZ
        var afiles: java.util.ArrayList<FileItem> = filesAZ

        // The trash view has its own sort setting, separate from the document list.
        val fileSort = if (FragmentType.FRAGMENT_TRASH == fragmentType) {
            AppSettings.documentSettings.getTrashSortType()
        } else {
            val dS = AppSettings.documentSettings
            AppSettings.documentSettings.getDocumentSortType()
        }


        // In both branches folders always come before files.
        if (fileSort == DocumentSortType.NAME_U || fileSort == DocumentSortType.NAME_D) {

            val sorter = if (fileSort == DocumentSortType.NAME_U) NaturalOrder.sortRules else NaturalOrder.reverseRules

            // Name sorts happen in place. If the folder sort throws, the file sort is skipped and
            // files keep their input order.
            try {
                java.util.Collections.sort(foldersAZ, sorter)
                try {
                    java.util.Collections.sort(filesAZ, sorter)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }

            all = foldersAZ
            afiles = filesAZ


        } else if (fileSort == DocumentSortType.MODIFIED_D) {

            all = ArrayList(foldersAZ.sortedWith(AscendingByModifiedFolderComparator()))
            afiles = ArrayList(filesAZ.sortedWith(AscendingByModifiedFileComparator()))

        } else if (fileSort == DocumentSortType.MODIFIED_U) {

            all = ArrayList(foldersAZ.sortedWith(DescendingByModifiedFolderComparator()))
            afiles = ArrayList(filesAZ.sortedWith(DescendingByModifiedFileComparator()))

        } else if (fileSort == DocumentSortType.CREATED_D) {

            all = ArrayList(foldersAZ.sortedWith(AscendingByCreatedFolderComparator()))
            afiles = ArrayList(filesAZ.sortedWith(AscendingByCreatedFileComparator()))

        } else if (fileSort == DocumentSortType.CREATED_U) {

            all = ArrayList(foldersAZ.sortedWith(DescendingByCreatedFolderComparator()))
            afiles = ArrayList(filesAZ.sortedWith(DescendingByCreatedFileComparator()))

        } else if (fileSort == DocumentSortType.SIZE_D) {

            all = ArrayList(foldersAZ.sortedWith(AscendingByChildCountComparator()))
            afiles = ArrayList(filesAZ.sortedWith(AscendingBySizeComparator()))

        } else if (fileSort == DocumentSortType.SIZE_U) {

            all = ArrayList(foldersAZ.sortedWith(DescendingByChildCountComparator()))
            afiles = ArrayList(filesAZ.sortedWith(DescendingBySizeComparator()))

        } else {

            all = arrayListOf()
            afiles = arrayListOf()

        }


        fileList.addAll(all)
        fileList.addAll(afiles)

        return fileList
    }

    fun copyPages(
        context: Context,
        srcDocumentKey: String,
        copyPageKeys: List<String>,
        dstDocumnetKey: String,
        atPosition: Int,
        replacePageSelection: Boolean,
        needUpdateDocList: ArrayList<String>,
        callback: ScrollListener
    ) {

        val documentSrc = getDocumentInfo(srcDocumentKey)
        val documentDst = getDocumentInfo(dstDocumnetKey)

        val srcPages = documentSrc?.pages
        val dstPages = documentDst?.pages

        // Any missing document or page list ends the copy at once, and the callback is still told
        // to dismiss.
        if (documentSrc == null || documentDst == null || srcPages == null || dstPages == null) {
            //no source or destination document specified
            callback.onDismiss()
            return
        }

        val srcEditPages = arrayListOf<DocumentPage>()
        val srcCopyTemplateAttachments = arrayListOf<TemplateAttachmentCopyData>()
        val newPageMap = ArrayMap<String, String?>()
        // Copying within one document skips the template lookup below, so every selected page goes
        // to srcEditPages and the split task.
        val splitDocument = (srcDocumentKey == dstDocumnetKey)
        val openSourceDocuments = ArrayMap<String, PdfDocument>()

        //drop pending render jobs and wait up to 3 seconds for the running one to finish
        val renderHandler = PageRenderer.handler
        if (renderHandler != null) {
            renderHandler.removeMessages(1)
            renderHandler.removeMessages(2)
            renderHandler.removeMessages(3)
            renderHandler.removeMessages(4)
            renderHandler.removeMessages(5)
            var waited = 0
            // Polls every 100 ms while the renderer is busy. The loop still runs when waited
            // equals 3000, so the calling thread can block for up to 31 sleeps, about 3.1 seconds,
            // before copying goes ahead anyway.
            do {
                if (!renderHandler.isBusy) {
                    break
                }
                Thread.sleep(100L)
                waited += 100
            } while (3000 >= waited)
        }

        //find pages to edit (add or append)
        for ((pagePosition, srcPage) in srcPages.withIndex()) {

            if (srcPage == null) {
                continue
            }

            //check if the page should be exported
            if (!copyPageKeys.contains(srcPage.key)) {
                continue
            }

            //copy the page for manipulation
            val newPage = srcPage.copy()

            val _srcDocument = documentSrc.fileItem?.getDocument()
            val srcPageAttachment = srcPage.getAttachmentPage()
            val srcPageAttachmentName = srcPageAttachment?.getFile() ?: ""

            //add to templates list
            var pageIsAttachment = false
            // A page whose attachment file matches a template of the source is recorded with the
            // flag true and kept out of srcEditPages. Only non-template pages go through pdfium
            // page processing.
            if (!splitDocument) {

                val templateFile = _srcDocument?.getTemplateInfoPath() ?: ""
                val loadedTemplate: PageEntryList = loadTemplateInfo( templateFile)

                for (templateToCopy in loadedTemplate.templates) {
                    if (templateToCopy.fileName == srcPageAttachmentName) {

                        srcCopyTemplateAttachments.add(
                            TemplateAttachmentCopyData(
                                srcPageAttachmentName,
                                templateToCopy.key,
                                srcPage,
                                newPage,
                                pagePosition,
                                true
                            )
                        )

                        val oldPageKey = srcPage.key
                        newPageMap.put(oldPageKey, newPage.key)

                        pageIsAttachment = true
                        break
                    }
                }
            }

            if (!pageIsAttachment) {


                srcCopyTemplateAttachments.add(
                    TemplateAttachmentCopyData(
                        srcPageAttachmentName,
                        "",
                        srcPage,
                        newPage,
                        pagePosition,
                        false
                    )
                )

                srcEditPages.add(newPage)

                //create a map between old and new keys
                val oldPageKey = srcPage.key
                newPageMap.put(oldPageKey, newPage.key)
            }
        }

        if (splitDocument) {

            CoroutineScope(Dispatchers.IO).launch(
                block = SplitCopyAsyncTask(
                    documentSrc,
                    documentDst,
                    dstDocumnetKey,
                    srcEditPages,
                    dstPages,
                    newPageMap,
                    atPosition,
                    replacePageSelection,
                    needUpdateDocList,
                    callback
                )
            )

        } else {

            // Uppercased with Locale.ROOT so the prefix does not change with the device locale.
            val prefixRandom = UUID.randomUUID().toString().uppercase(Locale.ROOT)

            // If any plain pages exist, PdfSplitCallback handles both the plain pages and the
            // template pages. The continuation is started directly only when every selected page
            // is a template page.
            if (srcEditPages.isNotEmpty()) {

                val pdfiumCallback = PdfSplitCallback(
                    callback,
                    dstDocumnetKey,
                    prefixRandom,
                    openSourceDocuments,
                    context,
                    srcCopyTemplateAttachments, //templates to copy
                    documentSrc,
                    documentDst,
                    dstPages,
                    newPageMap,
                    atPosition,
                    replacePageSelection,
                    needUpdateDocList
                )
                processPages(documentSrc, srcEditPages, false, pdfiumCallback)

            } else {

                val templateKeyMap = ArrayMap<String, String>()
                val documentsToClose = ArrayList<String>()

                if (srcCopyTemplateAttachments.isNotEmpty()) {

                    CoroutineScope(Dispatchers.IO).launch(
                        block = SplitCopyPagesContinuation(
                            context,
                            documentSrc,
                            documentDst,
                            openSourceDocuments,
                            srcCopyTemplateAttachments,
                            prefixRandom,
                            dstPages,
                            newPageMap,
                            atPosition,
                            documentsToClose,
                            templateKeyMap,
                            replacePageSelection,
                            needUpdateDocList,
                            callback
                        )
                    )
                }
            }
        }
    }

    /**
     * Builds a new session on every call. Returns null for an unknown key.
     */
    fun getDocumentInfo(documentKey: String): PdfDocumentSession? {

        val docItem = CacheRegistry.findDocumentItem(documentKey) ?: return null
        return PdfDocumentSession(docItem)
    }

    fun updateDocumentLinks(documentKey: String) {

        val templateList = CacheRegistry.templateFiles

        // This key's cache entry is cleared before the item is looked up and its session built.
        CacheRegistry.clearDocCache(documentKey)

        val docItem = CacheRegistry.findDocumentItem(documentKey)
        if (docItem != null) {

            val docInfo = PdfDocumentSession(docItem)
            val docRefs = docInfo.getReferences()
            docRefs?.forEach { item ->

                val targetFileKey = item.getSource().getDocumentKey()
                // A reference whose target has no relative path is left unchanged.
                val targetFileUrl = StoragePaths.relativePathOf(targetFileKey) ?: return@forEach

                if (docInfo.getDocument() != null) {
                    item.getSource().setDocumentName(
                        docInfo.getDocument()!!.getName()
                    )
                }
                item.getSource().setPageIndex(docInfo.getPageIndex(targetFileUrl))
                item.refresh()
            }

            val docNotes = docInfo.getNotes()
            docNotes?.forEach { note ->

                val destinationKey = note.getDestination().getDocumentKey()

                val targetFileKey = destinationKey
                // A note whose destination has no relative path is left unchanged.
                val targetFileUrl = StoragePaths.relativePathOf(targetFileKey) ?: return@forEach

                if (docInfo.getDocument() != null) {
                    note.getDestination().setDocumentName(
                        docInfo.getDocument()!!.getName()
                    )
                }
                note.getDestination().setPageIndex(docInfo.getPageIndex(targetFileUrl))
                note.refresh()
            }
        }
    }
}
