package app.document.core

import com.belvirix.androidpdfium.util.Rect as PdfRect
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
import app.control.SlideActionController
import app.mainui.FragmentType
import app.pdf.session.CacheRegistry
import app.pdf.session.PdfDocumentSession
import app.pdf.settings.AppSettings
import app.callbacks2.ScrollListener
import globalsearch.GlobalSearchViewModel
import bookmark.Outline
import geometry.FileStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import app.document.resources.DocumentResources
import android.graphics.Bitmap
import androidx.collection.ArraySet
import annotation.DrawingShape
import annotation.InkAnnotation
import annotation.LinkAnnotation
import annotation.QuizAnnotation
import annotation.Shape
import annotation.ShapeInformation
import annotation.StickyNote
import annotation.TextBox
import annotation.TypedAnnotation
import annotation.TypedKey
import annotation2.AnnotationConverter
import app.drawing2.FileLocation
import app.drawing2.PageRect
import app.drawing.model.AnnotationType
import app.drawing.model.DocumentKind
import app.filemanager.option.AnnotationScope
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData
import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import tordadex.ImageCache
import app.control.FileUtils
import app.drawing.model.ActionType
import app.drawing.model.ItemState
import app.fileitem.ItemListWrapper
import app.pagestore.PageObjectStore
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink
import com.belvirix.flexciljsonmodel.jsonmodel.document.TemplateInfoTypeAdapterForSerialize
import com.belvirix.flexciljsonmodel.jsonmodel.fileitem.JBelvirixDocumentListAdapter
import template.PageEntryList
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import android.util.SizeF
import app.audio.AudioPlayer
import app.bookmark.AudioBookmarkSync
import app.control.DrawingResources
import app.control.TaskEvent
import app.control.send
import app.pdf.session.FileHelper
import save.SaveManager
import geometry.ViewUtils
import geometry.ZipUtils
import com.belvirix.androidpdfium.PdfError
import com.belvirix.androidpdfium.PdfPage
import org.greenrobot.eventbus.EventBus
import collection.AnnotationSubtypeList
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import app.braronor.callbacks.PdfPageMovingInfo
import android.graphics.Paint
import app.backup.BackupItem
import com.belvirix.androidpdfium.PdfDocumentSaveFlags
import com.belvirix.androidpdfium.PdfProcessor
import com.google.gson.Gson
import app.pdf.processing.PdfProcessingHost
import template.AttachmentInfo
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import app.pagestore.PageCacheManager
import bookmark.Bookmark
import drawing.Drawable2
import java.io.Writer
import app.cloudsync.WritingHost
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage as EditorPage
import app.control.SessionHelper
import app.control.ViewMetrics
import app.settings.ConfigManager
import app.sticker.StickerProviderHolder
import com.belvirix.androidpdfium.util.Size
import java.io.StringWriter
import app.documents.DocumentsFragment
import app.restore2.NoOpActionListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.CoverDataController
import com.belvirix.flexcilnote.ui.publicdata.CoverItem
import geometry.CryptoHelper
import java.util.ArrayList
import com.belvirix.androidpdfium.PdfNewPageConfiguration
import com.belvirix.androidpdfium.PdfProcessorConfiguration
import com.belvirix.androidpdfium.PdfRotation
import app.network.AccountNameResolver

object DocumentManager {

    /**
     * Exposed through maxFolderCount; no other member of this object reads it.
     */
    const val MAX_CACHE_SIZE: Int = 999

    /**
     * Exposed through maxPageCount and pageLimit; no other member of this object reads it.
     */
    const val LARGE_LIMIT: Int = 9999

    /**
     * Weak link to the global search view model. exportDocument reads it once to register the
     * document and again for every page. When it is null or its target has been collected, the
     * document is built without any search indexing and no error is raised.
     */
    var cachedDocumentRef: WeakReference<GlobalSearchViewModel>? = null

    const val TEMP_SUFFIX: String = "_b"

    /**
     * Key returned by createUntitledNote on a first run, or by createDefaultSampleNoteKey. It
     * stays null when note creation failed or the document list already existed, and
     * defaultSampleNoteKey reads it.
     */
    var basePath: String? = null

    /**
     * Recent-document keys. getAllFileItems and getRecentItems turn them into file items, and
     * cache, cacheManager and fileCacheManager all return this same instance, so clearing through
     * any of them clears all.
     */
    val loadExecutor: FileCacheManager = FileCacheManager()

    /** The recent list, as the recent screen's "remove all" clears it (invalidate). */
    @JvmField
    val cache: FileCacheManager = loadExecutor

    /**
     * Favourites list. reload empties it entry by entry and saves it; favoriteStore and
     * favoriteListManager return this same instance.
     */
    val documentStore: FavoriteListManager = FavoriteListManager()

    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread whatever thread
     * posts them.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * The trash. Each entry wraps a removed item with the folders it was deleted from.
     * removeFileItem appends to it, loadTrashList replaces it from disk, rebuildTrashList reorders
     * it in place, and saveTrashList writes it. Restoring or deleting an item removes its entry.
     */
    var documentItems: MutableList<ItemWithParents> = mutableListOf<ItemWithParents>()

    /**
     * Returns the registry's own session for the key. Every session alias further down (get,
     * findPdfDocument, getSession, openSession, obtainSession and the rest) ends here, so they all
     * share the registry's caching.
     */
    fun getDocumentByKey(documentKey: String): PdfDocumentSession? {
        return CacheRegistry.openDocument(documentKey)
    }

    /** The manager itself, for callers that pass it as an instance. */
    val instance: DocumentManager get() = this

    fun get(documentKey: String): PdfDocumentSession? = getDocumentByKey(documentKey)

    /** The file item with the key, also among folders' children when [withChildren]; null for a null key. */
    fun findByKey(fileItemKey: String?, withChildren: Boolean): FileItem? =
        fileItemKey?.let { findFileItem(it, withChildren) }

    /** Drops the document's cached session and page list and builds them again from storage. */
    fun prepareDocument(documentKey: String) {
        // Closing first makes the following open build a new session from the files on disk
        // instead of handing back the cached one with its old page list.
        CacheRegistry.closeDocument(documentKey)
        CacheRegistry.openDocument(documentKey)
    }

    /** The file item of the first document open in the editor's tabs, or null when none is open. */
    fun getMainDocumentItem(): FileItem? =
        RecentDocuments.recentKeys.firstOrNull()?.let { CacheRegistry.findDocumentItem(it) }

    /** The file item of the second open tab, the one a popup note falls back to, or null. */
    fun getPopupDocumentItem(): FileItem? =
        RecentDocuments.recentKeys.getOrNull(1)?.let { CacheRegistry.findDocumentItem(it) }

    /**
     * Adds a blank page before the first page (direction up to 0) or after the last one, when a
     * note is scrolled past its end, and returns the new page's key; null when none was added.
     */
    fun getAnnotationKey(direction: Int, context: Context, documentKey: String): String? {
        // Null when no session opens. Example: a 12-page note scrolled past its end with direction
        // 1 calls insertBlankPage(12), which appends after the last page; direction 0 or below
        // inserts at index 0, before the first page.
        val pageCount = getDocumentByKey(documentKey)?.getPageCount() ?: return null
        return insertBlankPage(if (direction <= 0) 0 else pageCount, context, documentKey)
    }

    /**
     * Same behaviour as getAnnotationKey under the name other callers use.
     */
    fun createSettingKey(direction: Int, context: Context, documentKey: String): String? =
        getAnnotationKey(direction, context, documentKey)

    fun getDocumentPath(dockey: String): String {

        // Returns the item's display name, not a file path; an unknown key gives an empty string
        // rather than null.
        val fileItem = CacheRegistry.findDocumentItem(dockey) ?: return ""
        return fileItem.getName()
    }

    fun findTemplatePath(templateInfoList: PageEntryList, item: TemplateItem?): String? {

        // A null item, or no entry whose template key equals the item's key, gives null. On a
        // match the entry's attachment key is returned: the name of the template file in the
        // document's PDF attachment folder, which insertBlankPage and insertTemplatePage compare
        // with pages' attachment files.
        if (item == null) {
            return null
        }
        for (attachment in templateInfoList.entries) {
            if (attachment.key == item.key) {
                return attachment.attachmentKey
            }
        }
        return null
    }

    fun buildBookmarkTree(parent: Outline, item: PdfBookmark, docPages: ArrayList<DocumentPage>) {

        // Recursive. A bookmark with no children returns before setChildren, so leaf outlines keep
        // whatever children list Outline starts with. Each child's destination index is looked up
        // by position in docPages. A missing destination gives type none and an empty page key; an
        // index past the list end keeps the goto type but still gets an empty key.
        val children = item.getChildren()
        if (children.size <= 0) return
        parent.setChildren(ArrayList())
        for (childItem in children) {
            val itemName = childItem.getName() ?: ""
            val targetPageIndex = childItem.getDestination()?.pageIndex
            val itemAction = if (targetPageIndex == null) GotoItemType.none else GotoItemType.goto_
            var targetPageKey = ""
            if (targetPageIndex != null) {
                val documentPage = docPages.getOrNull(targetPageIndex)
                if (documentPage != null) {
                    targetPageKey = documentPage.key ?: ""
                }
            }

            val outlineChildItem =
                Outline(itemName, targetPageKey, itemAction.value, targetPageIndex)
            // Children are filled before the node is attached, so the whole subtree is built
            // depth-first in bookmark order.
            buildBookmarkTree(outlineChildItem, childItem, docPages)

            parent.getChildren().add(outlineChildItem)
        }
    }

    fun findFileItem(fileItemKey: String, withChildren: Boolean): FileItem? {
        // Walks top-level items in order, comparing each item before searching its subtree; with
        // withChildren false only the top level is checked. The first match wins, so a key present
        // twice resolves to the earlier one in tree order.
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

    fun findDefaultItem(): FileItem? {

        // Returns the first top-level note or planner, or for a top-level folder the note its
        // findFirstNote gives. A folder without a note is passed over (return@forEach goes on with
        // the next item), and null means nothing matched anywhere.
        val docList = CacheRegistry.documentList
        docList.forEach { item ->

            if (item.isNote() || item.isPlanner()) {
                return item
            }
            if (item.isDirectory()) {
                val ni = item.findFirstNote() ?: return@forEach
                return ni
            }

        }
        return null
    }

    fun findRootItem(): FileItem? {

        // Same walk as findDefaultItem, except that a top-level document of any kind is returned
        // as is; folders still only yield what findFirstNote finds inside them.
        val docList = CacheRegistry.documentList
        docList.forEach { item ->

            if (item.isDocument()) {
                return item
            }
            if (item.isDirectory()) {
                val ni = item.findFirstNote() ?: return@forEach
                return ni
            }

        }
        return null
    }

    fun saveTrashList(saveNow: Boolean) {

        // The trash has its own list adapter, so this file is written in the ItemWithParents
        // wrapper format rather than the document list format that saveDocumentList uses.
        val trashListGsonBuilder = GsonBuilder().registerTypeAdapter(
            ItemWithParentsListWrapper::class.java,
            JBelvirixDocumentTrashListAdapter()
        )
        val trashListGson = trashListGsonBuilder.create()
        // Any failure while creating or writing the file is printed and dropped, so callers get no
        // signal that the trash file was not updated.
        try {
            val path = StoragePaths.trashListPath()
            val writer = FileStorage.helper.createWriter(path)
            trashListGson.toJson(ItemWithParentsListWrapper(documentItems), writer)
            writer.flush()
            writer.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun countAllFolders(): Int {
        // Counts every folder in the tree: a top-level folder counts itself plus what countFolders
        // finds under it. Example: folder A holding B holding C, plus a second top-level folder D,
        // gives 1 + 2 + 1 = 4.
        var i = 0
        for (item in CacheRegistry.documentList) {

            if (item.isDirectory()) {
                i++
                i += countFolders(item)
            }

        }
        return i
    }

    fun countFolders(item: FileItem): Int {
        // Counts folders below the item but not the item itself. A non-folder gives 0, and a null
        // children list counts as empty.
        var counted = 0

        if (item.isDirectory()) {
            val items = item.getChildren()
            if (items != null) for (subItem in items) {
                if (subItem.isDirectory()) {
                    counted++
                    counted += countFolders(subItem)
                }
            }
        }

        return counted
    }

    fun listOrphanDocuments(): List<String> {

        // Folder names under the user Documents folder are document keys. A missing Documents
        // folder gives an empty list at once.
        val documentPath = String.format("%s/%s", StoragePaths.userFilesPath, "Documents")
        val documentRoot = File(documentPath)
        if (!documentRoot.exists()) {
            return emptyList()
        }

        // Keys of every document in the tree, gathered through getAllDocuments.
        val uniqueDocs = getAllDocuments().mapNotNull { it.documentKey }
        val orphans = arrayListOf<String>()

        val rootFiles = documentRoot.listFiles()
        rootFiles?.forEach { folderItem ->

            if (folderItem.isDirectory) {

                val folderName = folderItem.name
                // A folder is reported only when its name is no tree document's key, the registry
                // does not know it, the document cache does not hold it, and it contains an info
                // file DocumentInfoLoader can read. Folders without a readable info file are left
                // out, so stray folders are not offered for recovery.
                val docKey = String(folderName.toCharArray())

                if (!uniqueDocs.contains(docKey)) {

                    //skip folders that still belong to a known document
                    val knownItem = CacheRegistry.findDocumentItem(docKey)
                    if (knownItem != null) {
                        return@forEach
                    }

                    val docItem = CacheRegistry.documentCache[docKey]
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
        // Linear search; the first entry whose wrapped item has the key is returned.
        documentItems.forEach { item ->
            if (item.item.key == fileItemKey) {
                return item
            }
        }
        return null
    }

    fun rebuildTrashList(): List<ItemWithParents> {

        // Sorted with the trash's own sort setting (sortFileItems with FRAGMENT_TRASH), so folders
        // always come before files in the trash.
        val list = arrayListOf<FileItem>()
        documentItems.forEach { item ->
            list.add(item.item)
        }

        val sortedList = sortFileItems(list, FragmentType.FRAGMENT_TRASH)
        // Each item keeps the folders it was deleted from: a trash list read from disk has no parent
        // links left to work them out again.
        val wrappers = documentItems.associateBy { it.item.getKey() }

        // The list is cleared and refilled in sorted order, and the returned value is
        // documentItems itself, so holders of trashItems see the new order too.
        documentItems.clear()
        sortedList.forEach { item ->
            documentItems.add(wrappers[item.getKey()] ?: ItemWithParents(item))
        }

        return documentItems
    }

    fun getAllFileItems(): ArrayList<FileItem> {

        val allItems = arrayListOf<FileItem>()

        // Keys are visited in the recent list's order, and a key that no longer resolves anywhere
        // in the tree is skipped.
        val refList = loadExecutor.getRecentKeys()
        refList.forEach { key ->

            val fileItem = findFileItem(key, true)
            if (fileItem != null) {
                allItems.add(fileItem)
            }
        }

        return allItems
    }

    fun extractJsonBlock(json: String): String? {
        // Recovers the first copy from text holding two JSON arrays written back to back. Example:
        // "[a][a]" splits into "[a" and "a]"; new1f becomes "[a]" and newl becomes "[a]", and
        // since the first starts with the second, "[a]" is returned. Text with no separator, or
        // with more than one, gives null after the newline variant is also tried.
        var splittedList = json.split("][")
        if (splittedList.size != 2) {
            splittedList = json.split("]\n[")
            if (splittedList.size != 2) {
                return null
            }
        }
        val firstPtr = splittedList.firstOrNull() ?: return null
        val lastPtr = splittedList.lastOrNull() ?: return null

        // The first copy must start with the trimmed second copy, so two blocks that differ give
        // null instead of picking either.
        val new1f = firstPtr + "]"
        val newl = "[" + lastPtr.trim()

        if (!new1f.startsWith(newl)) {
            return null
        }
        return new1f
    }

    fun sortFileItems(items: List<FileItem>, fragmentType: FragmentType): ArrayList<FileItem> {

        // Folders and files are sorted separately, and the result always lists every folder before
        // any file, whatever the sort type.
        val foldersAZ = arrayListOf<FileItem>()
        val filesAZ = arrayListOf<FileItem>()

        items.forEach { item ->
            if (item.isDirectory()) {
                foldersAZ.add(item)
            } else {
                filesAZ.add(item)
            }
        }

        val fileList = arrayListOf<FileItem>()

        var all: java.util.ArrayList<FileItem> = foldersAZ
        var afiles: java.util.ArrayList<FileItem> = filesAZ

        // The trash has its own sort setting; every other fragment type shares the documents list
        // setting.
        val fileSort = if (FragmentType.FRAGMENT_TRASH == fragmentType) {
            AppSettings.documentSettings.trashSortType
        } else {
            AppSettings.documentSettings.documentSortType
        }

        if (fileSort == DocumentSortType.NAME_U || fileSort == DocumentSortType.NAME_D) {

            // Name sorting compares item names with the controller's forward or reverse rules. A
            // comparator failure is printed and leaves that list in whatever order the sort had
            // reached.
            val rules = if (fileSort == DocumentSortType.NAME_U) SlideActionController.sortRules else SlideActionController.reverseRules
            val sorter = Comparator<FileItem> { a, b -> rules.compare(a.name, b.name) }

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

            // The date and size sorts use one comparator class for folders and another for files,
            // each producing a new sorted list rather than sorting in place.
            all = ArrayList(foldersAZ.sortedWith(AscendingByModifiedDateComparatorA<FileItem>()))
            afiles = ArrayList(filesAZ.sortedWith(AscendingByModifiedDateComparatorB<FileItem>()))

        } else if (fileSort == DocumentSortType.MODIFIED_U) {

            all = ArrayList(foldersAZ.sortedWith(DescendingByModifiedDateComparatorA<FileItem>()))
            afiles = ArrayList(filesAZ.sortedWith(DescendingByModifiedDateComparatorB<FileItem>()))

        } else if (fileSort == DocumentSortType.CREATED_D) {

            all = ArrayList(foldersAZ.sortedWith(AscendingByCreateDateComparatorA<FileItem>()))
            afiles = ArrayList(filesAZ.sortedWith(AscendingByCreateDateComparatorB<FileItem>()))

        } else if (fileSort == DocumentSortType.CREATED_U) {

            all = ArrayList(foldersAZ.sortedWith(DescendingByCreateDateComparatorA<FileItem>()))
            afiles = ArrayList(filesAZ.sortedWith(DescendingByCreateDateComparatorB<FileItem>()))

        } else if (fileSort == DocumentSortType.SIZE_D) {

            all = ArrayList(foldersAZ.sortedWith(AscendingByChildCountComparator<FileItem>()))
            afiles = ArrayList(filesAZ.sortedWith(AscendingByPathHashComparator<FileItem>()))

        } else if (fileSort == DocumentSortType.SIZE_U) {

            all = ArrayList(foldersAZ.sortedWith(DescendingByChildCountComparator<FileItem>()))
            afiles = ArrayList(filesAZ.sortedWith(DescendingByPathHashComparator<FileItem>()))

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

        // getDocumentInfo builds a new session from the item each time, so these are fresh copies,
        // not the registry's cached sessions; changes to them reach disk only through explicit
        // saves.
        val documentSrc = getDocumentInfo(srcDocumentKey)
        val documentDst = getDocumentInfo(dstDocumnetKey)

        val srcPages = documentSrc?.pages
        val dstPages = documentDst?.pages

        // Any missing document or page list ends the copy at once with onDismiss.
        if (documentSrc == null || documentDst == null || srcPages == null || dstPages == null) {
            //no source or destination document specified
            callback.onDismiss()
            return
        }

        val srcEditPages = arrayListOf<DocumentPage>()
        val srcCopyTemplateAttachments = arrayListOf<TemplateAttachmentCopyData>()
        val newPageMap = ArrayMap<String, String>()
        // Copying within one document takes the split path below; template attachments are only
        // looked up when source and destination differ.
        val splitDocument = (srcDocumentKey == dstDocumnetKey)
        val openSourceDocuments = ArrayMap<String, PdfDocument>()

        //drop pending render jobs and wait up to 3 seconds for the running one to finish
        val renderHandler = SaveManager.handler
        // Message codes 1 to 5 are removed from the handler's queue, then the calling thread polls
        // the busy flag every 100 ms. The check runs before each sleep and the loop ends once
        // waited exceeds 3000, so it sleeps at most 31 times, about 3.1 s, and then goes on even
        // if the handler is still busy.
        if (renderHandler != null) {
            renderHandler.removeMessages(1)
            renderHandler.removeMessages(2)
            renderHandler.removeMessages(3)
            renderHandler.removeMessages(4)
            renderHandler.removeMessages(5)
            var waited = 0
            do {
                if (!renderHandler.busy) {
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

            // Each selected page gets a copy. TemplateAttachmentCopyData keeps both the source
            // page and the copy, and newPageMap records the source key against the copy's key for
            // the continuations.
            val _srcDocument = documentSrc.fileItem?.getDocument()
            val srcPageAttachment = srcPage.attachmentPage
            val srcPageAttachmentName = srcPageAttachment?.file ?: ""

            //add to templates list
            var pageIsAttachment = false
            if (!splitDocument) {

                // When the page's attachment file is listed in the source document's template
                // info, the page is queued only as a template copy (isTemplate true) and is not
                // exported through processPages. Pages on other files also go to srcEditPages.
                // With no template info file, loadTemplateInfo gives an empty list and every page
                // takes the second path.
                val templateFile = _srcDocument?.getTemplateInfoPath() ?: ""
                val loadedTemplate: PageEntryList = loadTemplateInfo( templateFile)

                for (templateToCopy in loadedTemplate.entries) {
                    if (templateToCopy.attachmentKey == srcPageAttachmentName) {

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

        // Same-document copies hand the work to SplitCopyAsyncTask on an IO coroutine; this method
        // returns without waiting for it.
        if (splitDocument) {

            CoroutineScope(Dispatchers.IO).launch {
                SplitCopyAsyncTask(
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
                ).execute()
            }

        } else {

            // One random upper-case id is made per copy and handed to whichever continuation runs.
            val prefixRandom = UUID.randomUUID().toString().uppercase(Locale.ROOT)

            if (srcEditPages.isNotEmpty()) {

                // Non-template pages are exported together into one PDF. PdfSplitCallback receives
                // the result along with the template list, so template pages are handled after the
                // export in the same flow.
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

                // Only template pages were selected, so no export is needed.
                // SplitCopyPagesContinuation runs on an IO coroutine with fresh key-map and close
                // lists.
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

    fun getDocumentInfo(documentKey: String): PdfDocumentSession? {

        // Null for an unknown key; otherwise a new session built from the registry's item.
        // getDocumentByKey, by contrast, returns the registry's own cached session.
        val docItem = CacheRegistry.findDocumentItem(documentKey) ?: return null
        return PdfDocumentSession(docItem)
    }

    fun updateDocumentLinks(documentKey: String) {

        val templateList = CacheRegistry.templateFiles

        // The cached session is closed so the next open reloads. The references are updated on a
        // separate session built here from the registry's item.
        CacheRegistry.closeDocument(documentKey)

        val docItem = CacheRegistry.findDocumentItem(documentKey)
        if (docItem != null) {

            val docInfo = PdfDocumentSession(docItem)
            // Each highlight reference gets this document's name and the current index of the page
            // named by its source page key, and then refresh is called on it. Entries without a
            // page key are skipped.
            val docRefs = docInfo.highlightRefs
            docRefs?.forEach { item ->

                val targetFileKey = item.source.getDocumentKey()
                val targetFileUrl = item.source.pageKey ?: return@forEach

                if (docInfo.document != null) {
                    item.source.setDocumentName(
                        docInfo.document!!.name
                    )
                }
                item.source.setPageIndex(docInfo.getPageIndex(targetFileUrl))
                item.refresh()
            }

            // Note references get the same treatment on their destination end, again using this
            // document's name and page indexes.
            val docNotes = docInfo.noteRefs
            docNotes?.forEach { note ->

                val destinationKey = note.destination.getDocumentKey()

                val targetFileKey = destinationKey
                val targetFileUrl = note.destination.pageKey ?: return@forEach

                if (docInfo.document != null) {
                    note.destination.setDocumentName(
                        docInfo.document!!.name
                    )
                }
                note.destination.setPageIndex(docInfo.getPageIndex(targetFileUrl))
                note.refresh()
            }
        }
    }

    /**
     * Returns the sanitized name, or its first "name (n)" variant that no sibling item
     * of the same kind already uses.
     */
    @JvmStatic
    fun makeUniqueName(originalName: String, isDocument: Boolean, fileItem: FileItem?): String {
        var escapedName: String
        // The name is sanitised first, so characters such as "/" or ":" never reach the sibling
        // comparison or the result.
        var baseName: String = sanitizeFileName(originalName)
        val fileItems: List<FileItem>?
        var candidates: ArrayList<FileItem>? = null
        // Siblings come from the parent's children, or from the top-level list when no parent is
        // given. Only siblings of the same kind (document or not) can clash, so a folder and a
        // document may share a name.
        if (fileItem == null) {
            fileItems = CacheRegistry.documentList
        } else {
            fileItems = fileItem.children
        }
        if (fileItems != null) {
            for (child in fileItems) {
                if (child.isDocument() == isDocument) {
                    if (candidates == null) {
                        candidates=ArrayList<FileItem>()
                    }
                    candidates.add(child)
                }
            }
        }
        // Characters that would break the numbered pattern are replaced with underscores before
        // the regex is built. Parentheses are left in, and are only replaced if the first pattern
        // fails to compile.
        escapedName = baseName!!
            .replace("[", "_")
            .replace("+", "_")
            .replace("]", "_")
            .replace("{", "_")
            .replace("}", "_")
            .replace("`", "_")
            .replace("/", "_")
            .replace("?", "_")
        // Example: "a(b" makes the pattern a(b \(\d*\), whose unclosed group fails to compile; the
        // retry turns the name into "a_b". If that still fails, the sanitised name is returned
        // unchanged.
        val numberedPattern: Regex = try {
            Regex(String.format("%s \\(\\d*\\)", escapedName as Any?))
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                escapedName = escapedName!!.replace("(", "_").replace(")", "_")
                Regex(String.format("%s \\(\\d*\\)", escapedName as Any?))
            } catch (e2: Exception) {
                e2.printStackTrace()
                return baseName
            }
        }
        val takenNames: ArrayList<String> = ArrayList()
        candidates?.forEach { candidate: FileItem ->
            val name = candidate.name
            // A sibling counts as taken when its name equals the escaped or sanitised name,
            // ignoring case, or contains a numbered variant such as "Report (2)" anywhere in it.
            if (numberedPattern.containsMatchIn(name) || name.equals(escapedName, ignoreCase = true) || name.equals(
                    baseName,
                    ignoreCase = true
                )
            ) {
                takenNames.add(name)
            }
        }
        takenNames.sort()
        // No clash at all keeps the sanitised name without a number.
        if (takenNames.isEmpty()) {
            return baseName
        }
        val size: Int = takenNames.size
        var i = 0
        // Tries "name (1)", "name (2)" and so on. Example: siblings "Doc" and "Doc (1)" give size
        // 2; "Doc (1)" is taken, "Doc (2)" is free and is returned. After size + 1 tries without a
        // free number, the plain name is returned.
        while (true) {
            val numberedName: String = String.format("%s (%d)", baseName, i + 1)
            if (!takenNames.any { takenName: String -> numberedName.equals(takenName, ignoreCase = true) }) {
                return numberedName
            }
            if (i == size) {
                return baseName
            }
            i++
        }
    }

    /** Adds the key of every document in the tree to [keys], descending into directories. */
    @JvmStatic
    fun collectDocumentKeys(keys: ArrayList<String>, items: List<FileItem>) {
        // Keys come from the item's documentKey, or from its loaded document info when that is
        // null; items with neither are skipped. Keys are appended in tree order and duplicates are
        // kept.
        for (fileItem in items) {
            if (fileItem.isDocument()) {
                var documentKey: String? = fileItem.documentKey
                if (documentKey == null) {
                    val documentInfo: DocumentInfo? = fileItem.document
                    if (documentInfo == null) {
                        continue
                    }
                    documentKey = documentInfo.key
                    if (documentKey == null) {
                        continue
                    }
                }
                keys.add(String(documentKey.toCharArray()))
            } else if (fileItem.isDirectory()) {
                val children = fileItem.children ?: continue
                collectDocumentKeys(keys, children)
            }
        }
    }

    /** Tells whether any key linked to the document has a ".rinfo" file in its audio folder. */
    @JvmStatic
    fun hasResourceInfo(item: FileItem): Boolean {
        // Folders, items without a document key or resources, and empty key lists all give false.
        // The first key whose audio folder holds "<key>.rinfo" gives true.
        if (item.isDirectory()) {
            return false
        }
        val documentKey: String = item.documentKey ?: return false
        val resources: DocumentResources =
            DocumentResources.find(documentKey) ?: return false
        val keys: ArrayList<String> = resources.keys ?: return false
        if (keys.isEmpty()) {
            return false
        }
        for (key: String in keys) {
            if (File(
                    String.format(
                        "%s/%s",
                        StoragePaths.getAudioFolderPath(key),
                        "$key.rinfo"
                    )
                ).exists()
            ) {
                return true
            }
        }
        return false
    }

    // Sets up one document from its PDF: it writes the page records, outlines and annotation objects to disk and
    // feeds the global search index.
    fun exportDocument(
        docInfo: DocumentInfo,
        pdfDocument: PdfDocument,
        useCover: Boolean,
        callback: ProcessingListener?,
    ) {
        // The objects folder and the attachment image folder are created if missing, since the
        // per-page writers below save into them.
        val docDir = docInfo.getDocumentDir()
        val objectsDir = docInfo.getObjectsDir()
        val objectsFile = File(objectsDir)
        if (!objectsFile.exists()) {
            objectsFile.mkdirs()
        }

        val attachmentImageDir = docInfo.getAttachmentImageDir()
        val attachmentImageFile = File(attachmentImageDir)
        if (!attachmentImageFile.exists()) {
            attachmentImageFile.mkdirs()
        }

        // types holds the annotation subtypes to convert, and intArray holds their values, which
        // every page record stores. Notes only keep links. Other documents add subtypes according
        // to the import settings, and with object import off they too keep only links.
        val types = arrayListOf<PdfAnnotationSubTypes>()
        val intArray = ArraySet<Int>()

        if (docInfo.type == DocumentKind.type_note.value) {
            types.add(PdfAnnotationSubTypes.LINK)
            intArray.add(PdfAnnotationSubTypes.LINK.value)
        } else {
            val subtypes = arrayListOf<PdfAnnotationSubTypes>()
            if (AppSettings.extraSettings.useImportObjects) {
                subtypes.add(PdfAnnotationSubTypes.LINK)
                if (AppSettings.extraSettings.importAnnotations) {
                    subtypes.add(PdfAnnotationSubTypes.UNDERLINE)
                    subtypes.add(PdfAnnotationSubTypes.HIGHLIGHT)
                }
                if (AppSettings.extraSettings.importDrawings) {
                    subtypes.add(PdfAnnotationSubTypes.INK)
                    subtypes.add(PdfAnnotationSubTypes.LINE)
                    subtypes.add(PdfAnnotationSubTypes.SQUARE)
                    subtypes.add(PdfAnnotationSubTypes.CIRCLE)
                    subtypes.add(PdfAnnotationSubTypes.POLYLINE)
                    subtypes.add(PdfAnnotationSubTypes.POLYGON)
                }
                if (AppSettings.extraSettings.importTextboxes) {
                    subtypes.add(PdfAnnotationSubTypes.FREETEXT)
                }
                if (AppSettings.extraSettings.importImages) {
                    subtypes.add(PdfAnnotationSubTypes.STAMP)
                }
                if (AppSettings.extraSettings.importStickyNote) {
                    subtypes.add(PdfAnnotationSubTypes.TEXT)
                }
            } else {
                subtypes.add(PdfAnnotationSubTypes.LINK)
            }

            types.addAll(subtypes)

            // The value set is built under the same conditions as the subtype list, so the two
            // always describe the same subtypes.
            val ints = ArraySet<Int>()
            if (AppSettings.extraSettings.useImportObjects) {
                ints.add(PdfAnnotationSubTypes.LINK.value)
                if (AppSettings.extraSettings.importAnnotations) {
                    ints.add(PdfAnnotationSubTypes.UNDERLINE.value)
                    ints.add(PdfAnnotationSubTypes.HIGHLIGHT.value)
                }
                if (AppSettings.extraSettings.importDrawings) {
                    ints.add(PdfAnnotationSubTypes.INK.value)
                    ints.add(PdfAnnotationSubTypes.LINE.value)
                    ints.add(PdfAnnotationSubTypes.SQUARE.value)
                    ints.add(PdfAnnotationSubTypes.CIRCLE.value)
                    ints.add(PdfAnnotationSubTypes.POLYLINE.value)
                    ints.add(PdfAnnotationSubTypes.POLYGON.value)
                }
                if (AppSettings.extraSettings.importTextboxes) {
                    ints.add(PdfAnnotationSubTypes.FREETEXT.value)
                }
                if (AppSettings.extraSettings.importImages) {
                    ints.add(PdfAnnotationSubTypes.STAMP.value)
                }
                if (AppSettings.extraSettings.importStickyNote) {
                    ints.add(PdfAnnotationSubTypes.TEXT.value)
                }
            } else {
                ints.add(PdfAnnotationSubTypes.LINK.value)
            }
            intArray.addAll(ints)
        }

        val documentKey = docInfo.getDocumentKey()
        val pageArray = ArrayList<DocumentPage>()
        val pageCount = pdfDocument.pageCount
        // A page whose size can't be read, or whose record can't be built, is skipped.
        for (i in 0 until pageCount) {
            val pageSize = try {
                pdfDocument.getPageSize(i) ?: continue
            } catch (_: Exception) {
                continue
            }
            try {
                val rect = PageRect(0f, 0f, pageSize.width, pageSize.height)
                val loc = FileLocation(documentKey, i)
                pageArray.add(DocumentPage(loc, rect, intArray))
            } catch (_: Exception) {
            }
        }

        // Page records are written before the outlines, so outline destinations can be mapped to
        // the new page keys.
        DocumentPage.PageStore.savePages(documentKey, docDir, pageArray)

        // The first page becomes the current page; with no pages the current page is set to null.
        val currentPage: DocumentPage? = pageArray.firstOrNull()
        docInfo.setCurrentPage(currentPage?.key)

        val outlineList = ArrayList<Outline>()
        // Only top-level bookmarks are walked here; buildBookmarkTree adds each one's descendants.
        val bookmarks = pdfDocument.bookmarkManager.rootBookmark.getChildren()
        for (bookmark in bookmarks) {
            val bookmarkName = bookmark.getName() ?: ""
            val pageIndex = bookmark.getDestination()?.pageIndex
            val gotoType = if (pageIndex == null) GotoItemType.none else GotoItemType.goto_
            val pageKey = pageIndex?.let {
                pageArray.getOrNull(it)?.key
            } ?: ""

            val outline = Outline(bookmarkName, pageKey, gotoType.value, pageIndex)
            buildBookmarkTree(outline, bookmark, pageArray)
            outlineList.add(outline)
        }

        Outline.OutlineUtil.writeOutlines(docInfo.getDocumentKey(), docInfo.getOutlinesDir(), outlineList)

        // onComplete fires once the pages and outlines exist, before any annotation is read;
        // makeDocument's listener turns it into a start event on the bus.
        if (callback != null) {
            callback.onComplete("add Annotation")
        }

        // Indexes of pages carrying any of the chosen subtypes; the other pages skip the
        // annotation work and only reach the text indexing below.
        val annotatedPagesIndices = pdfDocument.getAnnotatedPagesIndices(types)

        val pageKeyArray = ArrayList<String>()
        for (it in pageArray) {
            pageKeyArray.add(it.key)
        }

        val pageCount2 = pdfDocument.pageCount
        val docDir2 = docInfo.getDocumentKey()
        // Search indexing runs only when the indexing setting is on. The document row is added
        // only when the view model is present and has not indexed this key yet.
        val extraSettings = AppSettings.extraSettings.useImportIndexing
        var docType = DocumentKind.type_pdf.value
        var globalSearchDocument: GlobalSearchDocumentDaoData? = null
        val viewModelRef = cachedDocumentRef
        val viewModel = viewModelRef?.get()

        if (extraSettings && viewModel != null) {
            docType = docInfo.type
            // Notes and planners are indexed under the notes scope, PDFs and folders under the
            // PDFs scope; any other type value is kept as it is.
            if (docType == DocumentKind.type_planner.value || docType == DocumentKind.type_note.value) {
                docType = AnnotationScope.NOTES.value
            } else if (docType == DocumentKind.type_pdf.value || docType == DocumentKind.type_directory.value) {
                docType = AnnotationScope.PDFS.value
            }

            if (!viewModel.isDocIndexed(docDir2)) {
                val name = docInfo.name
                val size = pageArray.size
                val date = docInfo.createDate
                val documentData = GlobalSearchDocumentDaoData(name, docDir2, docType, size, date, false)
                globalSearchDocument = documentData
                viewModel.insertDocumentData(documentData)
            }
        }

        // Progress is reported as (index, pageCount - 1), so the last page reports current equal
        // to max. Example: 10 pages report 0 of 9 up to 9 of 9.
        for (i2 in 0 until pageCount2) {
            if (callback != null) {
                callback.onProgress(i2, pageCount2 - 1)
            }

            val textBoxList = ArrayList<TextBox>()
            // For annotated pages the PDF page is loaded, and each annotation of a chosen subtype
            // is converted into app objects; annotations of other subtypes are not converted.
            if (annotatedPagesIndices != null && annotatedPagesIndices.contains(i2)) {
                val documentPage = pageArray.getOrNull(i2)
                if (documentPage != null) {
                    val pdfiumPage = pdfDocument.loadPage(i2)
                    if (pdfiumPage != null) {
                        val pageInfo = pdfiumPage.pageInfo
                        val rect = PdfRect(0f, 0f, pageInfo.width, pageInfo.height)
                        val annotations = ArrayList<TypedAnnotation>()
                        val annotCount = pdfiumPage.annotCount
                        for (j in 0 until annotCount) {
                            val annotation = pdfiumPage.getAnnot(j)
                            if (annotation != null && annotation.getSubtype() in types) {
                                val annotList = AnnotationConverter.buildObjectsFromAnnotation(
                                    pageKeyArray,
                                    documentPage,
                                    pageInfo,
                                    rect,
                                    annotation,
                                )
                                if (annotList != null) {
                                    for (obj in annotList) {
                                        annotations.add(obj)
                                    }
                                }
                                annotation.close()
                            }
                        }

                        val pageKey = pageKeyArray.getOrNull(i2)
                        val objToSave = ArrayList<TypedKey>()
                        // The page's object list names every converted object except hyperlinks,
                        // which go to their own file. A failure writing it closes the page and
                        // skips the rest of its work, including text indexing.
                        val filteredByLink = ArrayList<TypedAnnotation>()
                        for (element in annotations) {
                            if (element.type != AnnotationType.hyperlink.value) {
                                filteredByLink.add(element)
                            }
                        }
                        for (el in filteredByLink) {
                            objToSave.add(TypedKey(el.type, el.key))
                        }

                        try {
                            if (objToSave.isNotEmpty() && pageKey != null) {
                                PageObjectStore.ObjectFileIo.savePageObjects(objectsDir, docInfo.getDocumentKey(), pageKey, objToSave)
                            }
                        } catch (e0: Exception) {
                            e0.printStackTrace()
                            pdfiumPage.close()
                            continue
                        }

                        // Each object kind is filtered by type value, cast to its class and
                        // written to its own file under the page key; an object whose cast fails
                        // is dropped.
                        val shapeList = ArrayList<Shape>()
                        val filteredByTypeShape = ArrayList<TypedAnnotation>()
                        for (element in annotations) {
                            // Ball-pen drawings are offered to both this Shape list and the
                            // DrawingShape list below; which list keeps one depends on the class
                            // the converter produced.
                            if (element.type == AnnotationType.drawingBallPen.value || element.type == AnnotationType.drawingHighlighter.value) {
                                filteredByTypeShape.add(element)
                            }
                        }
                        for (el in filteredByTypeShape) {
                            val shapeVal = el as? Shape
                            if (shapeVal != null) {
                                shapeList.add(shapeVal)
                            }
                        }
                        try {
                            if (shapeList.isNotEmpty() && pageKey != null) {
                                PageObjectStore.ObjectFileIo.saveDrawings(objectsDir, docInfo.getDocumentKey(), pageKey, shapeList)
                            }
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }

                        val drawingShapeList = ArrayList<DrawingShape>()
                        val filteredByTypePageObj = ArrayList<TypedAnnotation>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.shape.value || element.type == AnnotationType.drawingBallPen.value) {
                                filteredByTypePageObj.add(element)
                            }
                        }
                        for (el in filteredByTypePageObj) {
                            val drawingShapeVal = el as? DrawingShape
                            if (drawingShapeVal != null) {
                                drawingShapeList.add(drawingShapeVal)
                            }
                        }
                        try {
                            if (drawingShapeList.isNotEmpty() && pageKey != null) {
                                PageObjectStore.ObjectFileIo.saveShapes(objectsDir, docInfo.getDocumentKey(), pageKey, drawingShapeList)
                            }
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                        }

                        // Maskings and masking annotations go to separate files, each filtered by
                        // its own type value.
                        val shapeInfoList = ArrayList<ShapeInformation>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.masking.value) {
                                val shapeInfoVal = element as? ShapeInformation
                                if (shapeInfoVal != null) {
                                    shapeInfoList.add(shapeInfoVal)
                                }
                            }
                        }
                        try {
                            if (shapeInfoList.isNotEmpty() && pageKey != null) {
                                PageObjectStore.ObjectFileIo.saveMaskings(objectsDir, docInfo.getDocumentKey(), pageKey, shapeInfoList)
                            }
                        } catch (e3: Exception) {
                            e3.printStackTrace()
                        }

                        val quizAnnotationList = ArrayList<QuizAnnotation>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.annotationMasking.value) {
                                val quizAnnotationVal = element as? QuizAnnotation
                                if (quizAnnotationVal != null) {
                                    quizAnnotationList.add(quizAnnotationVal)
                                }
                            }
                        }
                        try {
                            if (quizAnnotationList.isNotEmpty() && pageKey != null) {
                                PageObjectStore.ObjectFileIo.saveMaskingAnnotations(objectsDir, docInfo.getDocumentKey(), pageKey, quizAnnotationList)
                            }
                        } catch (e4: Exception) {
                            e4.printStackTrace()
                        }

                        val inkAnnotationList = ArrayList<InkAnnotation>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.annotationBallPen.value || element.type == AnnotationType.annotationHighlighter.value) {
                                val inkAnnotationVal = element as? InkAnnotation
                                if (inkAnnotationVal != null) {
                                    inkAnnotationList.add(inkAnnotationVal)
                                }
                            }
                        }
                        try {
                            if (inkAnnotationList.isNotEmpty() && pageKey != null) {
                                PageObjectStore.ObjectFileIo.saveAnnotations(objectsDir, docInfo.getDocumentKey(), pageKey, inkAnnotationList)
                            }
                        } catch (e5: Exception) {
                            e5.printStackTrace()
                        }

                        val croppedImageList = ArrayList<CroppedImageObject>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.imageFile.value) {
                                val croppedImageVal = element as? CroppedImageObject
                                if (croppedImageVal != null) {
                                    croppedImageList.add(croppedImageVal)
                                }
                            }
                        }
                        try {
                            // Decoded image bitmaps are saved into the attachment image folder
                            // under the object key and then dropped from the object, so the images
                            // file holds only the records. A failure here skips the rest of the
                            // page.
                            if (croppedImageList.isNotEmpty() && pageKey != null) {
                                for (obj in croppedImageList) {
                                    val bitmap = obj.cachedBitmap
                                    if (bitmap != null) {
                                        obj.cachedBitmap = null
                                        ImageCache.saveBitmapToPath(docInfo.getDocumentKey(), obj.key, bitmap, attachmentImageDir)
                                    }
                                }
                                PageObjectStore.ObjectFileIo.saveImages(objectsDir, docInfo.getDocumentKey(), pageKey, croppedImageList)
                            }
                        } catch (e6: Exception) {
                            e6.printStackTrace()
                            pdfiumPage.close()
                            continue
                        }

                        val stickyNoteList = ArrayList<StickyNote>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.stickyNote.value) {
                                val stickyNoteVal = element as? StickyNote
                                if (stickyNoteVal != null) {
                                    stickyNoteList.add(stickyNoteVal)
                                }
                            }
                        }
                        // Sticky-note failures also skip the rest of the page, while most other
                        // kinds only print the error.
                        try {
                            if (stickyNoteList.isNotEmpty() && pageKey != null) {
                                PageObjectStore.ObjectFileIo.saveStickyNotes(objectsDir, docInfo.getDocumentKey(), pageKey, stickyNoteList)
                            }
                        } catch (e7: Exception) {
                            e7.printStackTrace()
                            pdfiumPage.close()
                            continue
                        }

                        // Text boxes stay in textBoxList after this block because the search
                        // indexer below receives them together with the page text.
                        for (element in annotations) {
                            if (element.type == AnnotationType.textbox.value) {
                                val textboxVal = element as? TextBox
                                if (textboxVal != null) {
                                    textBoxList.add(textboxVal)
                                }
                            }
                        }
                        try {
                            if (textBoxList.isNotEmpty() && pageKey != null) {
                                PageObjectStore.ObjectFileIo.saveTexts(objectsDir, docInfo.getDocumentKey(), pageKey, textBoxList)
                            }
                        } catch (e8: Exception) {
                            e8.printStackTrace()
                        }

                        val linkAnnotationList = ArrayList<LinkAnnotation>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.hyperlink.value) {
                                val linkAnnotationVal = element as? LinkAnnotation
                                if (linkAnnotationVal != null) {
                                    linkAnnotationList.add(linkAnnotationVal)
                                }
                            }
                        }
                        // Hyperlinks are written by the link store rather than the page object
                        // store, and outside any try block.
                        if (linkAnnotationList.isNotEmpty() && pageKey != null) {
                            LinkAnnotation.LinkStore.saveLinks(objectsDir, docInfo.getDocumentKey(), pageKey, linkAnnotationList)
                        }

                        pdfiumPage.close()
                        // Cancellation is checked after each annotated page: onStart is called and
                        // the method returns, leaving the files written so far in place.
                        if (callback != null && callback.isCancelled()) {
                            callback.onStart()
                            return
                        }
                    } else {
                        continue
                    }
                } else {
                    continue
                }
            } else if (callback != null && callback.isCancelled()) {
                callback.onStart()
                return
            }

            // Feeds the page text to the global search index
            if (!extraSettings) {
                continue
            }
            // Text comes from a second load of the page; a page that fails to load is skipped.
            val pageForText = pdfDocument.loadPage(i2) ?: continue
            val pageKey2 = pageKeyArray.getOrNull(i2)
            val text = pageForText.allText ?: ""
            val viewModel2 = cachedDocumentRef?.get()
            if (pageKey2 != null && viewModel2 != null) {
                val combinationKey = GlobalSearchViewModel.Companion.makeCombinationKey(docDir2, pageKey2)
                val pageDaoData = viewModel2.repository.getPageData(combinationKey)
                // A page with no stored row is treated as NONE_SAVE.
                val pageSaveOption = pageDaoData?.blackListCheck ?: SaveMode.NONE_SAVE

                // A page is checked in steps: first check, last check, then the blacklist check
                var shouldIndexText = false
                // Each run moves a page one step: no row to NEED_CHECK_FIRST (only when the
                // document is already indexed), NEED_CHECK_FIRST to NEED_CHECK_LAST,
                // NEED_CHECK_LAST to CHECK_BLACKLIST, and any other pending state to
                // PASS_BLACKLIST. NORMAL_SAVE and PASS_BLACKLIST pages are not indexed again.
                if (pageSaveOption == SaveMode.NONE_SAVE) {
                    // Page numbers stored in the index are one-based (i2 + 1), while indexPageText
                    // gets the zero-based index.
                    val pageData = GlobalSearchPageDaoData(combinationKey, pageKey2, docDir2, i2 + 1, SaveMode.NEED_CHECK_FIRST)
                    if (viewModel2.isDocIndexed(docDir2)) {
                        viewModel2.insertPageData(pageData)
                        shouldIndexText = true
                    }
                } else if (pageSaveOption != SaveMode.NORMAL_SAVE && pageSaveOption != SaveMode.PASS_BLACKLIST) {
                    if (pageSaveOption == SaveMode.NEED_CHECK_FIRST) {
                        viewModel2.savePageAsync(GlobalSearchPageDaoData(combinationKey, pageKey2, docDir2, i2 + 1, SaveMode.NEED_CHECK_LAST))
                    } else if (pageSaveOption == SaveMode.NEED_CHECK_LAST) {
                        viewModel2.savePageAsync(GlobalSearchPageDaoData(combinationKey, pageKey2, docDir2, i2 + 1, SaveMode.CHECK_BLACKLIST))
                    } else {
                        viewModel2.savePageAsync(GlobalSearchPageDaoData(combinationKey, pageKey2, docDir2, i2 + 1, SaveMode.PASS_BLACKLIST))
                    }
                    shouldIndexText = true
                }

                if (shouldIndexText) {
                    // Indexing runs on its own IO coroutine per page, so it may finish after this
                    // method returns.
                    CoroutineScope(Dispatchers.IO).launch {
                        viewModel2.indexPageText(combinationKey, pageKey2, docDir2, i2, text, docType, textBoxList)
                    }
                }
            }

            pageForText.close()
        }

        if (extraSettings) {
            // finishDocumentIndexing is only called for a document this run registered; a document
            // that was already indexed gets no finishing call.
            if (globalSearchDocument != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    viewModel?.finishDocumentIndexing(docDir2, globalSearchDocument)
                }
            }
        }

        // The cover flag is stored from the argument. makeDocument passes true only when it saved
        // a supplied thumbnail.
        if (docInfo.getIsUseCover() != useCover) {
            docInfo.setUseCover(useCover, true)
        }

        // Without a cover, page 0 is rendered at its full page size and saved as the JPEG
        // thumbnail at quality 100; a failure leaves no thumbnail.
        if (!useCover) {
            val cover = pdfDocument.loadPage(0)
            if (cover != null) {
                val size2 = cover.pageInfo.size
                try {
                    val bitmap = Bitmap.createBitmap(size2.width.toInt(), size2.height.toInt(), Bitmap.Config.ARGB_8888)
                    cover.renderPageWithBitmap(bitmap, 0, 0, size2.width.toInt(), size2.height.toInt(), 0, 0)
                    FileStorage.helper.saveBitmap(bitmap, FileStorage.helper.joinPath(docDir, "thumbnail"), Bitmap.CompressFormat.JPEG, 100)
                } catch (_: Exception) {
                }
                cover.close()
                cover.close()
            }
        }

        // onEnd is reached only when the run was not cancelled.
        if (callback != null) {
            callback.onEnd()
        }
    }

    fun isReferenceValid(ref: ReferenceLink): Boolean {
        // Both ends need a document key the registry still resolves; any missing key or document
        // gives false.
        val fromDoc = ref.source.getDocumentKey() ?: return false
        val toDoc = ref.destination.getDocumentKey() ?: return false
        CacheRegistry.findDocumentItem(fromDoc) ?: return false
        CacheRegistry.findDocumentItem(toDoc) ?: return false
        return true
    }

    fun areAllDocumentsReady(): Boolean {
        // True only when no top-level item is a document and no top-level folder's findFirstPdf
        // finds anything.
        for (item in CacheRegistry.documentList) {
            if (item.isDocument()) {
                return false
            } else if (item.isDirectory()) {
                item.findFirstNote()
                if (item.findFirstPdf() != null) {
                    return false
                }
            }
        }
        return true
    }

    fun checkFileItemValid(fileItemKey: String): Pair<Boolean, Any?> {
        // Only a found, document-kind item in the valid state passes. The second value is null in
        // every case.
        val fileItem = findFileItem(fileItemKey, true) ?: return Pair(false, null)
        if (!fileItem.isDocument()) {
            return Pair(false, null)
        }

        if (fileItem.state != ItemState.valid) {
            return Pair(false, null)
        }
        return Pair(true, null)
    }

    @Throws(FileNotFoundException::class)
    fun isValidDocumentListFile(filePath: String): Boolean {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(ItemListWrapper::class.java, JBelvirixDocumentListAdapter())
        val gson = builder.create()

        val file = File(filePath)
        if (!file.isFile || !file.exists()) {
            return false
        }

        // Reads the whole file as text and keeps only the block extractJsonBlock recovers; a file
        // without two matching blocks gives false before any parsing.
        val fileContent = FileReader(filePath).use { it.readText() }
        val jsonContent = extractJsonBlock(fileContent) ?: return false

        try {
            val itemListWrapper: ItemListWrapper? =
                gson.fromJson(jsonContent, ItemListWrapper::class.java)
            if (itemListWrapper != null) {
                return true
            }
        } catch (_: Exception) {
        }
        return false
    }

    @Throws(IOException::class)
    fun loadDocumentList(isOldVersion: Boolean) {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(ItemListWrapper::class.java, JBelvirixDocumentListAdapter())
        val gson = builder.create()

        val jsonFilePath = StoragePaths.documentsListPath
        // No list file means nothing is loaded and the registry's list is left as it was.
        if (!File(jsonFilePath).let { it.isFile && it.exists() }) {
            return
        }

        val reader = FileReader(jsonFilePath)
        try {
            // Normal path: the parsed items replace the registry's top-level list.
            val itemListWrapper = gson.fromJson(reader, ItemListWrapper::class.java)
            val cache = CacheRegistry.templateFiles
            CacheRegistry.documentList = itemListWrapper.items.toMutableList()
        } catch (e: Exception) {
            e.printStackTrace()
            // Only old-version loads try recovery: first the double-block repair, which also saves
            // the repaired list, then the "_back" copy that saveDocumentList writes. When the
            // backup parses, it replaces whatever the repair set.
            if (isOldVersion) {
                if (isValidDocumentListFile(jsonFilePath)) {
                    loadDocumentList(jsonFilePath)
                }

                val backupFileName =
                    java.lang.String.format("%s_back", jsonFilePath) as String
                try {
                    FileReader(backupFileName).use { backupReader ->
                        val backupWrapper = gson.fromJson(backupReader, ItemListWrapper::class.java)
                        val cache = CacheRegistry.templateFiles
                        CacheRegistry.documentList = backupWrapper.items.toMutableList()
                    }
                } catch (backupException: Exception) {
                    backupException.printStackTrace()
                }
            }
        } finally {
            // The reader is closed on every path, including after a recovery attempt.
            reader.close()
        }
    }

    fun loadTemplateInfo(filePath: String): PageEntryList {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(
            PageEntryList::class.java,
            TemplateInfoTypeAdapterForSerialize()
        )
        val gson = builder.create()

        // A missing file, or one that fails to parse (a null result included), gives an empty
        // entry list, so callers can always iterate the result.
        if (!File(filePath).exists()) {
            return PageEntryList()
        }

        return try {
            val entryList = FileReader(filePath).use { reader ->
                gson.fromJson(reader, PageEntryList::class.java)
            }
            entryList!!
        } catch (_: Exception) {
            PageEntryList()
        }
    }

    fun copyPageAnnotations(
        srcDocumentDir: String,
        srcPageKey: String,
        dstDocKey: String,
        dstDocumentDir: String,
        dstPageKey: String,
        pageKeyMappings: Map<String, String>,
        referenceKeyMap: MutableMap<String, String>,
        objRefRemap: ArrayMap<String, ArrayMap<String, String>>?,
    ) {
        // Works per page on the "objects" folders of both documents. Each object file is copied
        // under the destination page key and reloaded, and every object gets a new key. The old
        // and new keys go into remap, which finally rewrites the page's object list and is stored
        // under the source page key in objRefRemap.
        val srcAnnotDir = FileStorage.helper.joinPath(srcDocumentDir, "objects")
        val dstAnnotDir = FileStorage.helper.joinPath(dstDocumentDir, "objects")

        val dstDir = File(dstAnnotDir)
        if (!dstDir.exists()) {
            dstDir.mkdirs()
        }

        val remap = ArrayMap<String, String>()

        val srcDrawPath = FileStorage.helper.joinPath(srcAnnotDir, srcPageKey + ".drawings")
        val dstDrawPath = FileStorage.helper.joinPath(dstAnnotDir, dstPageKey + ".drawings")

        // copyFile's result gates each step, so a kind the source page has no file for is skipped.
        if (FileUtils.copyFile(srcDrawPath, dstDrawPath, "__copyAnnotationFiles_dra", true)) {
            val drawings = PageObjectStore.ObjectFileIo.getDrawings(dstAnnotDir, dstPageKey)
            for (item in drawings) {
                val shape = item as Shape
                val oldKey = shape.key
                shape.resetKey()
                remap[oldKey] = shape.key
            }
            PageObjectStore.ObjectFileIo.saveDrawings(dstAnnotDir, dstDocKey, dstPageKey, drawings)
        }

        val srcShapePath = String.format("%s/%s", 
                srcAnnotDir,
                srcPageKey + ".shapes"
            )
        val dstShapePath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                dstPageKey + ".shapes"
            )
        )
        if (FileUtils.copyFile(srcShapePath, dstShapePath, "__copyAnnotationFiles_shape", true)) {
            val drawingShapes = PageObjectStore.ObjectFileIo.getShapes(dstAnnotDir, dstPageKey)
            for (item in drawingShapes) {
                val shape = item as DrawingShape
                val oldKey = shape.key
                shape.resetKey()
                remap[oldKey] = shape.key
            }
            PageObjectStore.ObjectFileIo.saveShapes(dstAnnotDir, dstDocKey, dstPageKey, drawingShapes)
        }

        val srcAnnotationPath = String.format("%s/%s", 
                srcAnnotDir,
                srcPageKey + ".annotations"
            )
        val dstAnnotationPath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                dstPageKey + ".annotations"
            )
        )
        if (FileUtils.copyFile(srcAnnotationPath, dstAnnotationPath, "__copyAnnotationFiles_anno", true)) {
            val annotations = PageObjectStore.ObjectFileIo.getAnnotations(dstAnnotDir, dstPageKey)
            for (item in annotations) {
                val annotation = item as InkAnnotation
                val oldKey = annotation.key
                annotation.resetKey()
                remap[oldKey] = annotation.key
            }
            PageObjectStore.ObjectFileIo.saveAnnotations(dstAnnotDir, dstDocKey, dstPageKey, annotations)
        }

        val srcTextPath = String.format("%s/%s", 
                srcAnnotDir,
                srcPageKey + ".texts"
            )
        val dstTextPath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                dstPageKey + ".texts"
            )
        )
        if (FileUtils.copyFile(srcTextPath, dstTextPath, "__copyAnnotationFiles_txt", true)) {
            val textBoxes = PageObjectStore.ObjectFileIo.getTexts(dstAnnotDir, dstPageKey)
            for (item in textBoxes) {
                val textBox = item as TextBox
                val oldKey = textBox.key
                textBox.resetKey()
                // Text box and image keys also go to referenceKeyMap, which callers use to
                // retarget reference links that point at annotations.
                referenceKeyMap[oldKey] = textBox.key
                remap[oldKey] = textBox.key
            }
            PageObjectStore.ObjectFileIo.saveTexts(dstAnnotDir, dstDocKey, dstPageKey, textBoxes)
        }

        val srcImagePath = String.format("%s/%s", 
                srcAnnotDir,
                srcPageKey + ".images"
            )
        val dstImagePath = String.format("%s/%s", 
                dstAnnotDir,
                dstPageKey + ".images"
            )
        val attachmentMap = ArrayMap<String, String>()
        if (FileUtils.copyFile(srcImagePath, dstImagePath, "__copyAnnotationFiles_imgs", true)) {
            val images = PageObjectStore.ObjectFileIo.getImages(dstAnnotDir, dstPageKey)
            for (item in images) {
                val image = item as CroppedImageObject
                val oldKey = image.key
                image.resetKey()
                // Image keys are also kept in attachmentMap so the image files themselves can be
                // copied under their new names further down.
                attachmentMap[oldKey] = image.key
                referenceKeyMap[oldKey] = image.key
                remap[oldKey] = image.key
            }
            PageObjectStore.ObjectFileIo.saveImages(dstAnnotDir, dstDocKey, dstPageKey, images)
        }

        val srcLinkPath = String.format("%s/%s", 
                srcAnnotDir,
                srcPageKey + ".hyperlinks"
            )
        val dstLinkPath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                dstPageKey + ".hyperlinks"
            )
        )
        if (FileUtils.copyFile(srcLinkPath, dstLinkPath, "__copyAnnotationFiles_hyp", true)) {
            val links = LinkAnnotation.LinkStore.loadLinks(dstAnnotDir, dstPageKey)
            val filteredLinks = mutableListOf<LinkAnnotation>()
            for (item in links) {
                val link = item as LinkAnnotation
                // Page links (goto) are kept when copying inside the same document folder, or when
                // their target page is in pageKeyMappings; a kept link is retargeted to the mapped
                // page when a mapping exists. Other goto links are removed from the copy. Non-goto
                // links are always kept, with a new key.
                if (link.actionType == ActionType.goto.value) {
                    // Page links copied into another document are kept only if their target page is copied too
                    val isSameDocument = srcDocumentDir == dstDocumentDir
                    if (isSameDocument || pageKeyMappings.containsKey(link.link)) {
                        val oldKey = link.key
                        link.resetKey()
                        remap[oldKey] = link.key
                        val target = pageKeyMappings[link.link]
                        if (target != null) {
                            link.link = target
                        }
                    } else {
                        filteredLinks.add(link)
                    }
                } else {
                    val oldKey = link.key
                    link.resetKey()
                    remap[oldKey] = link.key
                }
            }
            links.removeAll(filteredLinks)
            LinkAnnotation.LinkStore.saveLinks(dstAnnotDir, dstDocKey, dstPageKey, links)
        }

        val srcMaskPath = String.format("%s/%s", 
                srcAnnotDir,
                srcPageKey + ".maskings"
            )
        val dstMaskPath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                dstPageKey + ".maskings"
            )
        )
        if (FileUtils.copyFile(srcMaskPath, dstMaskPath, "__copyAnnotationFiles_Masking", true)) {
            val maskings = PageObjectStore.ObjectFileIo.getMaskings(dstAnnotDir, dstPageKey)
            for (item in maskings) {
                val masking = item as ShapeInformation
                val oldKey = masking.key
                masking.resetKey()
                remap[oldKey] = masking.key
            }
            PageObjectStore.ObjectFileIo.saveMaskings(dstAnnotDir, dstDocKey, dstPageKey, maskings)
        }

        val srcQuizPath = String.format("%s/%s", 
                srcAnnotDir,
                srcPageKey + ".maskingAnnotations"
            )
        val dstQuizPath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                dstPageKey + ".maskingAnnotations"
            )
        )
        if (FileUtils.copyFile(
                srcQuizPath,
                dstQuizPath,
                "__copyAnnotationFiles_MaskingAnno",
                true
            )
        ) {
            val quizzes = PageObjectStore.ObjectFileIo.getMaskingAnnotations(dstAnnotDir, dstPageKey)
            for (item in quizzes) {
                val quiz = item as QuizAnnotation
                val oldKey = quiz.key
                quiz.resetKey()
                remap[oldKey] = quiz.key
            }
            PageObjectStore.ObjectFileIo.saveMaskingAnnotations(
                dstAnnotDir,
                dstDocKey,
                dstPageKey,
                quizzes
            )
        }

        val srcNotePath = String.format("%s/%s", 
                srcAnnotDir,
                srcPageKey + ".stickynotes"
            )
        val dstNotePath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                dstPageKey + ".stickynotes"
            )
        )
        if (FileUtils.copyFile(
                srcNotePath,
                dstNotePath,
                "__copyAnnotationFiles_StickyNote",
                true
            )
        ) {
            val stickyNotes = PageObjectStore.ObjectFileIo.getStickyNotes(dstAnnotDir, dstPageKey)
            for (item in stickyNotes) {
                val note = item as StickyNote
                val oldKey = note.key
                note.resetKey()
                remap[oldKey] = note.key
            }
            PageObjectStore.ObjectFileIo.saveStickyNotes(
                dstAnnotDir,
                dstDocKey,
                dstPageKey,
                stickyNotes
            )
        }

        val srcAttachDir = java.lang.String.format("%s/%s", srcDocumentDir, "attachment/image")
        val dstAttachDir = String.format("%s/%s", dstDocumentDir, "attachment/image")

        // Each image file is copied from the source attachment image folder under its old key to
        // the destination folder under its new key.
        for ((key, value) in attachmentMap.entries) {
            val srcFile = String.format("%s/%s", srcAttachDir, key)
            val dstFile = java.lang.String.format("%s/%s", dstAttachDir, value) as String
            FileUtils.copyFile(srcFile, dstFile, "__copyAnnotationFiles_imgatt", true)
        }

        val srcObjListPath = String.format("%s/%s", 
                srcAnnotDir,
                srcPageKey + ".objects"
            )
        val dstObjListPath = java.lang.String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                dstPageKey + ".objects"
            )
        )
        if (FileUtils.copyFile(
                srcObjListPath,
                dstObjListPath,
                "__copyAnnotationFiles_objlist",
                true
            )
        ) {
            val objectList = PageObjectStore.ObjectFileIo.getPageObjects(dstAnnotDir, dstPageKey)
            val newObjectList = mutableListOf<TypedKey>()
            for (key in objectList) {
                // Objects not renamed above keep their keys, so the list still names every object.
                // Example: remap {A to B} turns a list [A, C] into [B, C], with the types
                // unchanged.
                val newKey = remap.getOrDefault(key.key, key.key) as String
                val type = key.type
                val typedKey = TypedKey(type, newKey)
                newObjectList.add(typedKey)
            }
            PageObjectStore.ObjectFileIo.savePageObjects(
                dstAnnotDir,
                dstDocKey,
                dstPageKey,
                newObjectList
            )
        }

        // A null objRefRemap means the caller does not need the per-page mapping.
        objRefRemap?.put(srcPageKey, remap)
    }

    fun loadTrashList() {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(ItemWithParentsListWrapper::class.java, JBelvirixDocumentTrashListAdapter())
        val gson = gsonBuilder.create()

        val path = StoragePaths.trashListPath()
        val file = File(path)
        // No trash file leaves the current trash list. A parse failure is printed and also leaves
        // it.
        if (!file.isFile || !file.exists()) {
            return
        }

        FileReader(path).use { reader ->
            try {
                val wrapper = gson.fromJson(reader, ItemWithParentsListWrapper::class.java)
                documentItems = wrapper.items.toMutableList()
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
            // Progress is the zero-based position of the mapping just copied.
            progressListener(progress)
        }

        // Insert into the target document's page list.
        if (insertIndex in 0 until targetPages.size) {
            // The insert index must lie inside the current list; anything else appends. Example:
            // with 5 target pages, insertIndex 5 or -1 appends, while insertIndex 2 puts the
            // copies before the third page.
            targetPages.addAll(insertIndex, copiedPages)
        } else {
            targetPages.addAll(copiedPages)
        }

        // A target without document info or folder returns false; the page files copied above stay
        // on disk.
        val docKey = targetSession.document?.getKey() ?: return false
        val docDir = targetSession.document?.getDocumentDir() ?: return false
        DocumentPage.PageStore.savePages(docKey, docDir, targetPages)
        // The link refresh closes the registry's cached session for the target, so it reloads the
        // list just saved.
        updateDocumentLinks(targetDocKey)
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
        // destPath goes into DocumentInfo and is then passed to PdfDocument where
        // checkDocumentPassword passes a password; addAttachment and importDocument fill it with a
        // password.
        val documentInfo = DocumentInfo(name, type, destPath, copyright)
        // documentKey here holds the document folder path, which is what the cleanup paths delete.
        val documentKey = documentInfo.getDocumentDir()
        val rootDir = File(documentKey)
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }
        // The cancel flags on send are reset so an earlier cancel does not stop this import.
        send.cancelAllRequested = false
        send.cancelRequested = false
        send.cancelContentId = null
        // Copy the source PDF into the document's attachment folder.
        val fullPdfPath = FileStorage.helper.joinPath(documentInfo.getAttachmentPdfDir(), documentInfo.getKey())
        try {
            // The PDF is copied under the document's key into its attachment folder. FileHelper
            // keeps the path marked as in use until it is released on each exit path.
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
                    // A supplied thumbnail is used only for notes and planners and only when not
                    // recycled. It becomes the cover thumbnail, and exportDocument then skips
                    // rendering page 0.
                    if (thumbnail != null && (type == DocumentKind.type_note || type == DocumentKind.type_planner) && !thumbnail.isRecycled()) {

                        // Copy the provided thumbnail into the document folder before exporting the rest of the document.
                        FileStorage.helper.saveBitmap(
                            bitmap = thumbnail,
                            destPath = FileStorage.helper.joinPath(
                                documentKey,
                                "thumbnail"
                            ),
                            compressFormat = Bitmap.CompressFormat.JPEG,
                            quality = 100
                        )
                        hasCoverThumbnail = true
                    } else {
                        hasCoverThumbnail = false
                    }

                    // A cancel before export deletes the new folder, reports onStart and returns
                    // null.
                    if (listener.isCancelled() || send.isCancelled()) {
                        FileStorage.helper.deleteFile(documentKey)
                        listener.onStart()
                        pdfDoc.close()
                        Log.d("##T Pdfium", String.format("makeDocument!!!  file name out, %s,", fullPdfPath))
                        FileHelper.releaseFilePath(fullPdfPath)
                        return null
                    }

                    // Build the document contents from the opened PDF.
                    exportDocument(documentInfo, pdfDoc, hasCoverThumbnail, object :
                        ProcessingListener {
                        // exportDocument calls onStart on cancel, so this posts TaskEvent.OnCanceled
                        // rather than a start event.
                        override fun onStart() {
                            EventBus.getDefault().post(TaskEvent.OnCanceled)
                            listener.onStart()
                        }

                        // Progress is forwarded both to the event bus and to the caller's
                        // listener.
                        override fun onProgress(current: Int, max: Int) {
                            EventBus.getDefault().post(TaskEvent.OnProgress(current, max))
                            listener.onProgress(current, max)
                        }

                        override fun isCancelled(): Boolean {
                            return listener.isCancelled() || send.cancelRequested && "contentId".length > 0 && "contentId" == send.cancelContentId
                        }

                        // onEnd only posts the event; the caller's own onEnd is called once after
                        // this method saves the info.
                        override fun onEnd() {
                            EventBus.getDefault().post(TaskEvent.OnEnded)
                        }

                        override fun onComplete(documentName: String) {
                            EventBus.getDefault().post(TaskEvent.OnStart(name))
                            listener.onComplete(documentName)
                        }
                    })
                    pdfDoc.close()

                    Log.d("##T Pdfium", String.format("makeDocument!!!  file name out, %s,", fullPdfPath))
                    FileHelper.releaseFilePath(fullPdfPath)
                    // A cancel during export also removes the folder and returns null.
                    if (listener.isCancelled() || send.isCancelled()) {
                        FileStorage.helper.deleteFile(documentKey)
                        listener.onStart()
                        return null
                    }
                } catch (e3: PdfError) {
                    FileHelper.releaseFilePath(fullPdfPath)
                    if (listener.isCancelled() || send.cancelRequested && "contentId".length > 0 && "contentId" == send.cancelContentId) {
                        val createdDir = File(documentKey)
                        if (createdDir.exists()) {
                            createdDir.deleteRecursively()
                        }
                        listener.onStart()
                        return null
                    }
                    // An error whose code value is 4 keeps the document as a locked PDF with a
                    // paper thumbnail: its info is saved and the item returned without any pages
                    // being exported.
                    if (e3.errorCode.value == 4) {

                        // Protected PDFs get a fallback paper thumbnail and the locked-PDF type.
                        val thumbnailBitmap = DrawingResources.createPaperBitmap()
                        if (thumbnailBitmap != null) {
                            FileStorage.helper.saveBitmap(
                                bitmap = thumbnailBitmap,
                                destPath = FileStorage.helper.joinPath(
                                    documentKey,
                                    "thumbnail"
                                ),
                                compressFormat = Bitmap.CompressFormat.JPEG,
                                quality = 100
                            )
                        }
                        val documentItem = FileItem(documentInfo)
                        documentItem.setType(DocumentKind.type_lockpdf.value)
                        documentInfo.saveInfo(documentInfo.getInfoFilePath(), false)
                        listener.onEnd()
                        return documentItem
                    }
                    // Other PDF errors report onStart and fall through to the save below.
                    listener.onStart()
                    e3.printStackTrace()
                }
            } else {
                try {
                    FileStorage.helper.deleteFile(documentKey)
                } catch (_: Exception) {
                }
                listener.onStart()
            }
        } catch (unused: Exception) {
            listener.onStart()
        }
        // Every path that did not return above ends here: the info file is saved, onEnd is
        // reported and a new item is returned.
        documentInfo.saveInfo(documentInfo.getInfoFilePath(), false)
        listener.onEnd()
        return FileItem(documentInfo)
    }

    /**
     * Deletes the files and folders of a document item; folders are handled recursively.
     */
    fun deleteDocumentFiles(item: FileItem) {
        // For a folder only its children are handled, recursively; a document's own files are
        // handled in the else branch.
        if (item.isDirectory()) {
            item.getChildren()?.forEach { deleteDocumentFiles(it) }
        } else {
            // The info file tells the document's references and key. When it can't be read, only
            // the document folder is removed.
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
                DocumentResources.find(docKey)?.keys?.forEach { audioKey ->
                    AudioBookmarkSync.SyncFilePaths.loadSyncInfoFor(audioKey, false).let { syncInfo ->
                        if (syncInfo != null) {
                            // The document is removed from each linked recording's sync info, and
                            // the recording's folder is deleted once no document is left in it.
                            syncInfo.removeDocument(docKey)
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
        // Nothing happens for an unknown key, a missing document info, or a document that uses a
        // cover.
        val documentItem = CacheRegistry.findDocumentItem(documentKey) ?: return
        val document = documentItem.getDocument() ?: return
        if (document.isUseCover()) return

        // Use the open session if there is one, else create one for the item.
        val session = CacheRegistry.openDocument(documentKey) ?: PdfDocumentSession(documentItem)
        val firstPage = session.pages?.firstOrNull() ?: return
        val pageKey = firstPage.getKey()
        // A first page without an attachment is drawn only from its overlay image.
        val isImageOnlyPage = firstPage.attachmentPage == null
        val pageSize = session.getPageSize(0)
        val intSize = android.util.Size(pageSize.width.toInt(), pageSize.height.toInt())

        try {
            val thumbnailPath = StoragePaths.documentThumbnailPath(documentKey)

            // The page's overlay image is stored as `<pageKey>_a`.
            var overlayPath = FileStorage.helper.joinPath(
                StoragePaths.documentFolderPath(documentKey),
                "${pageKey}_a"
            )
            val overlayFile = File(overlayPath)

            if (isImageOnlyPage) {
                // Image-only pages get a white bitmap fitted into 600 by 600, with the overlay
                // stretched over all of it.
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
                        SaveManager.paint
                    )
                }
                FileStorage.helper.saveBitmap(
                    bitmap = bitmap,
                    destPath = thumbnailPath,
                    compressFormat = Bitmap.CompressFormat.PNG,
                    quality = 90
                )
            } else {
                var pageBitmap: Bitmap? = null
                val baseDocumentPath = StoragePaths.documentFolderPath(documentKey)
                val sourcePagePath = FileStorage.helper.joinPath(baseDocumentPath, pageKey)
                // The page bitmap comes from, in order: an image file named by the page key in the
                // document folder; the attachment page through FileHelper; or the attachment PDF
                // opened directly with its stored password, rendering its page 0 in that last
                // case.
                if (File(sourcePagePath).exists()) {
                    pageBitmap = BitmapFactory.decodeFile(sourcePagePath)
                } else {
                    val attachmentFileName = firstPage.attachmentPage?.file
                    val attachmentPageIndex = firstPage.attachmentPage?.index
                    if (attachmentFileName != null && attachmentPageIndex != null) {
                        val attachmentDoc = FileHelper.getAttachment(attachmentFileName)
                        if (attachmentDoc != null && attachmentDoc.isPageAvailable(attachmentPageIndex, "makeFirstPageToCoverImage")) {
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
                                document.getDecryptedAttachments()[attachmentFileName] ?: ""
                            } else {
                                ""
                            }
                            val att_pdf_file_path = FileStorage.helper.joinPath(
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
                if (pageBitmap == null) return
                // A mutable copy is drawn on so the overlay can be added; the overlay is stretched
                // to the page bitmap's size.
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
                        SaveManager.paint
                    )
                    // PNG is lossless and ignores the quality value, so 90 does not change the
                    // saved file.
                    FileStorage.helper.saveBitmap(
                        bitmap = baseBitmap,
                        destPath = thumbnailPath,
                        compressFormat = Bitmap.CompressFormat.PNG,
                        quality = 90
                    )
                } else {
                    FileStorage.helper.saveBitmap(
                        bitmap = pageBitmap,
                        destPath = thumbnailPath,
                        compressFormat = Bitmap.CompressFormat.PNG,
                        quality = 90
                    )
                }
            }
        } catch (e: Exception) {
        }
        // The modified date is updated even when drawing threw, but not when no page bitmap could
        // be made.
        documentItem.updateModifiedDate()
    }

    fun saveDocumentOutlines(
        cachePath: String,
        fileItem: FileItem,
        fileName: String
    ): String? {
        // Builds a folder path under cachePath from the sanitised names of the item's ancestors,
        // in the order getAncestorKeys gives, and remembers the path reached at each one. Example:
        // keys for "School" then "Math" give cachePath/School/Math. Ancestors with empty names add
        // no level.
        val fileItemKeyList = fileItem.getAncestorKeys()
        var savePath = cachePath
        val fileItemList = ArrayList<Pair<String, FileItem>>()
        if (fileItemKeyList.isNotEmpty()) {
            for (key in fileItemKeyList) {
                val subFileItem = findFileItem(key, true)
                subFileItem?.let {
                    if (it.getName().isNotEmpty()) {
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
        // An empty outlines file is deleted so it is not packed into the archive.
        if (documentOutline.exists() && documentOutline.length() <= 0) {
            documentOutline.delete()
        }
        for ((fileItemKey, fileItemInfo) in fileItemList) {
            // Each ancestor writes its info into the folder made for it.
            fileItemInfo.saveInfo(fileItemKey)
        }

        val originalFile = File("$savePath/$fileName.flx")
        var saveFile = "$savePath/$fileName.flx"
        try {
            // An existing archive gets a numbered unique name among the item's siblings instead of
            // being overwritten.
            if (originalFile.exists()) {
                val parentRef = fileItem.getParentRef()
                val parentFileItem = parentRef?.get() as? FileItem
                saveFile =
                    "$savePath/${makeUniqueName(fileName, true, parentFileItem)}.flx"
            }
        } catch (_: Exception) {
        }
        val path = fileItem.getDocumentDirPath()
        fileItem.saveInfo(path)
        // Returns what zipFile returns for packing the document folder into the chosen .flx path.
        return ZipUtils.zipFile(path, saveFile, false)
    }

    /**
     * Progress contract for building a document. exportDocument calls onComplete once pages and
     * outlines exist, onProgress per page, isCancelled between pages, onStart when it stops on a
     * cancel, and onEnd at the end; makeDocument also calls onStart on failures.
     */
    interface ProcessingListener {
        fun onStart()
        fun onProgress(current: Int, max: Int)
        fun isCancelled(): Boolean
        fun onComplete(documentName: String)
        fun onEnd()
    }

    // Document manager: inserting blank pages and images, renaming and moving file items,
    // attaching files and removing items.
    lateinit var tempPdfSuffix: String

    /**
     * Must be assigned before use; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var handler: Handler

    // Page & Image Operations
    fun insertBlankPage(insertAt: Int, context: Context, documentKey: String): String? {
        // Returns null when the document, its pages or a required template is missing. Example of
        // the source choice: with 5 pages, insertAt 0 copies page 0 and inserts the copy first,
        // and insertAt 5 copies page 4 and appends it.
        val session = getDocumentByKey(documentKey) ?: return null
        val pages = session.pages ?: return null
        val pageCount = session.getPageCount()

        val shouldAppend = insertAt >= pageCount

        // The page before the insert position is the source; when appending, fall back to the last page
        val sourceIndex = maxOf(0, insertAt - 1)
        var sourcePage = pages.getOrNull(sourceIndex)

        if (sourcePage == null && shouldAppend) sourcePage = pages.lastOrNull()
        if (sourcePage == null) return null

        val newPage = sourcePage.copy()

        // Handle Template
        val originalTemplateKey = session.findExistingFilePath()
        if (originalTemplateKey != null) {
            newPage.applyTemplateKey(originalTemplateKey)
        }

        val fileItem = session.fileItem
        // Neither PDF nor Planner: insert the copied page directly
        if (fileItem?.isPdf() != true && fileItem?.isPlanner() != true) {
            if (fileItem?.isNote() == true) {
                val templateKey = session.findExistingFilePath()
                if (templateKey != null) {
                    newPage.applyTemplateKey(templateKey)
                }
            }
            if (shouldAppend) {
                pages.add(newPage)
            } else {
                pages.add(insertAt, newPage)
            }
            val documentInfoKey = session.document?.getKey() ?: return null
            val dir = session.document?.getDocumentDir() ?: return null
            DocumentPage.savePages(documentInfoKey, dir, pages)
            updateDocumentLinks(documentKey)
            return newPage.getKey()
        }

        // PDF or Planner: try to reuse an existing page that uses the plain template
        val templatePath = session.document?.getTemplateInfoPath() ?: ""
        // PDFs and planners look up the file used by the plain template; the first page already
        // drawn on that file is copied and inserted.
        val templateList = loadTemplateInfo(templatePath)
        // If the template catalogue has no such item, the method returns null without inserting
        // anything.
        val targetItem = TemplateDataController.findItem("StandardPortraitDarkPlain.pdf") ?: return null
        val foundTemplateFilePath = findTemplatePath(templateList, targetItem)

        if (foundTemplateFilePath != null) {
            for (existingPage in session.pages!!) {
                val attach = existingPage.attachmentPage
                if (attach?.file == foundTemplateFilePath) {
                    val copiedPage = existingPage.copy()
                    if (shouldAppend) {
                        pages.add(copiedPage)
                    } else {
                        pages.add(insertAt, copiedPage)
                    }

                    // Save
                    val dir = session.document?.getDocumentDir() ?: return null
                    DocumentPage.savePages(documentKey, dir, pages)
                    updateDocumentLinks(documentKey)
                    return copiedPage.getKey()
                }
            }
        }

        // Fallback: Create blank page sized like the nearest existing page
        val referencePage = pages[maxOf(0, minOf(pages.lastIndex, insertAt))]

        // The reference page is the one at insertAt, clamped to the list; the blank page takes its
        // frame, so it matches that page's size.
        val blankPage = if (!referencePage.isAxisAligned) {
            DocumentPage(
                PageRect(
                    referencePage.frame.getX(),
                    referencePage.frame.getY(),
                    referencePage.frame.getWidth(),
                    referencePage.frame.getHeight()
                )
            )
        } else {
            DocumentPage(PageRect(referencePage.frame))
        }

        pages.add(insertAt, blankPage)
        val documentInfoKey = session.document?.getKey() ?: return null
        val dir2 = session.document?.getDocumentDir() ?: return null
        DocumentPage.savePages(documentInfoKey, dir2, pages)
        updateDocumentLinks(documentKey)

        return blankPage.getKey()
    }

    fun importImagePage(
        imagePath: String,
        documentKey: String,
        insertAt: Int,
        onComplete: (String) -> Unit
    ) {
        // Negative positions become 0.
        val internalInsertAt = maxOf(0, insertAt)

        // Temporary PDF built from the image
        val artifactName = FileStorage.helper.getUpperCaseToken()
        val outputDir = StoragePaths.documentFolderPath(documentKey)
        // The image becomes a one-page PDF in the document folder, named by a fresh upper-case
        // token plus tempPdfSuffix, and is then copied into the PDF attachment folder under the
        // bare token.
        val pdfFilePath = FileStorage.helper.joinPath(outputDir, artifactName + tempPdfSuffix)

        convertImageToPdf(imagePath, outputDir, pdfFilePath)

        // An unknown document returns here without calling onComplete.
        val session = getDocumentByKey(documentKey) ?: return

        val standardDocPdfPath = StoragePaths.documentPdfAttachmentPath(documentKey)
        val copied = FileUtils.copyFile(pdfFilePath, FileStorage.helper.joinPath(standardDocPdfPath, artifactName), "restoreBackupFile", true)

        if (copied) {
            // Fallback frame of 768 by 1024, used when the PDF's first page size can't be read.
            val safePageRect = PageRect(0f, 0f, 768f, 1024f)
            try {
                val doc = PdfDocument(pdfFilePath, "")
                val size = doc.getPageSize(0)
                val pageFrame = size?.let {
                    PageRect(0f, 0f, it.width, it.height)
                } ?: safePageRect
                doc.close()

                val fileLocation = FileLocation(artifactName, 0)

                val listWithLink = AnnotationSubtypeList<Int>().apply {
                    add(PdfAnnotationSubTypes.LINK.value)
                }

                // The new page points at page 0 of the new attachment and records only the link
                // subtype.
                val newPage = DocumentPage(fileLocation, pageFrame, listWithLink.toSet())

                // Insert
                val pageList = session.pages ?: return
                pageList.add(internalInsertAt, newPage)
                val documentInfo = session.document ?: return
                val docDir = documentInfo.getDocumentDir()
                session.pages = pageList
                DocumentPage.savePages(documentKey, docDir, pageList)

                // Add attachment to doc info
                documentInfo.putAttachment(artifactName, "", true)
                updateDocumentLinks(documentKey)

                // onComplete gets the document key on success and an empty string when the copy or
                // page setup fails.
                onComplete(documentKey)
                return
            } catch (e: Exception) {
                // Reported as failure below
            }
        }
        onComplete("")
    }

    // Item Operations
    fun removeFileItem(fileItemKey: String, updateImmediately: Boolean): Boolean {
        // Moves an item to the trash. It leaves its parent's children (or the top-level list), is
        // marked removed, and is appended to the trash. No files are touched; deleting them is
        // removeTrashItem's job.
        val item = findFileItem(fileItemKey, true) ?: return false

        // Remove from the parent's children, or from the root list when there is no parent
        val parent = item.getParentReference()?.get() as? FileItem
        if (parent != null) {
            parent.getChildren()?.remove(item)
        } else {
            val docList = CacheRegistry.documentList
            docList.remove(item)
        }

        item.setState(ItemState.removed)
        val trackWrapper = ItemWithParents(item)
        documentItems.add(trackWrapper)

        // Callers removing several items pass false and save once at the end, as removeFileItems
        // does.
        if (updateImmediately) {
            saveDocumentList(false)
            saveTrashList(false)
        }
        return true
    }

    fun renameFileItem(index: Int, editFolderKey: String, name: String) {
        val item = findFileItem(editFolderKey, true) ?: return

        // The colour comes from the folder colour option at index, taken from its third field. An
        // index outside the options, negative or too large, gives the default colour.
        item.setColor(DrawingResources.folderColorOptions.getOrNull(index)?.third ?: DrawingResources.defaultColor)

        if (item.getName() != name) {
            val parentItem = item.getParentReference()?.get() as? FileItem

            // Uniqueness is checked only among non-document siblings, as for folders.
            val uniqueName = makeUniqueName(name, false, parentItem)
            item.rename(uniqueName, true)
        }

        // The list is saved even when only the colour changed.
        saveDocumentList(false)
    }

    fun detachFileItems(targetFolderKey: String?, srcFileItemKeyList: List<String>): Int {
        // If targetFolderKey == null, move to root.
        // Otherwise the target's ancestors must all be folders, reaching the root list within 128 levels.

        if (targetFolderKey == null) {
            // Move to document root
            for (key in srcFileItemKeyList) {
                // Move to the top level: items already there are left alone. Others are taken out
                // of their parent, their parent link is cleared, and they are added. This branch
                // always returns 0.
                val item = findFileItem(key, true) ?: continue

                if (item.getParentReference() == null) {
                    val rootList = CacheRegistry.documentList
                    if (rootList.contains(item)) continue // Already at root
                } else {
                    val parent = item.getParentReference()?.get() as? FileItem
                    parent?.getChildren()?.remove(item)
                    item.parentRef = null // Weak ref cleared
                }

                val rootList = CacheRegistry.documentList
                if (!rootList.contains(item)) rootList.add(item)
            }
            saveDocumentList(false)
            return 0
        }

        val targetFolder = findFileItem(targetFolderKey, true)
        if (targetFolder == null || !targetFolder.isDirectory()) return -1

        // Walks up from the target: parentNode2 is the folder being checked and parentNode1 its
        // parent.
        var parentNode1 = targetFolder.getParentReference()?.get() as? FileItem
        var parentNode2: FileItem = targetFolder

        var maxChecks = 128
        while (parentNode2.isDirectory()) {
            // Reaching a folder with no parent means the chain has reached the top; that folder
            // must be in the top-level list, else -44.
            if (parentNode1 == null) {
                val rootList = CacheRegistry.documentList
                if (!rootList.contains(parentNode2)) return -44 // Root not found

                // Perform Move
                for (key in srcFileItemKeyList) {
                    val item = findFileItem(key, true) ?: continue
                    if (item.getParentReference() == null) {
                        val rl = CacheRegistry.documentList
                        if (rl.contains(item)) rl.remove(item)
                    } else {
                        val sourceParent = item.getParentReference()?.get() as? FileItem
                        sourceParent?.getChildren()?.remove(item)
                    }
                    // Each item is added to the target after leaving its old parent or the
                    // top-level list.
                    targetFolder.addChild(item)
                }
                saveDocumentList(false)
                return 0
            }

            // An ancestor that is not a folder gives -55.
            if (!parentNode1.isDirectory()) return -55

            // Depth limit: maxChecks drops by one for every step up, and -66 is returned when it
            // reaches 0. Example: a target with 127 ancestor folders still moves; one with 128
            // gives -66.
            maxChecks--
            if (maxChecks < 1) return -66

            parentNode2 = parentNode1
            parentNode1 = parentNode1.getParentReference()?.get() as? FileItem
        }

        return -33
    }

    fun addAttachment(
        attachmentPath: String,
        password: String,
        originalName: String,
        parentFolderKey: String?,
        attachmentName: String?,
        progressCallback: ProcessingListener?
    ) {
        // A given parent key that no longer resolves gives null, so the document goes to the top
        // level.
        val parentFolder = if (parentFolderKey != null) findFileItem(parentFolderKey, true) else null

        val uniqueName = makeUniqueName(originalName, true, parentFolder)
        // With no progress callback the method returns before creating anything. The password goes
        // into makeDocument's destPath slot, which makeDocument hands to PdfDocument.
        val fileItem = makeDocument(attachmentPath, password, uniqueName, DocumentKind.type_pdf, null, attachmentName ?: "", progressCallback ?: return)

        if (fileItem == null) return

        if (parentFolder != null) {
            // The new item's parent reference is set before it is added to the folder.
            fileItem.parentRef = WeakReference(parentFolder)
            parentFolder.addChild(fileItem)
        } else {
            val rootList = CacheRegistry.documentList
            rootList.add(fileItem)
        }

        saveDocumentList(false)
    }

    fun moveDraggedItems(draggingInfo: PdfPageMovingInfo, targetIndex: Int, needUpdateDocKeys: ArrayList<String>) {
        val fileKey = draggingInfo.fileItemKey ?: return
        val fileItem = findFileItem(fileKey, true) ?: return

        val docKey = fileItem.getDocumentKey() ?: return
        val session = getDocumentByKey(docKey) ?: return
        val pages = session.pages ?: return

        val selectedPages = draggingInfo.selectedPageKeys

        val movedPages = ArrayList<DocumentPage>()
        var insertAfter = false
        // Moved pages keep their relative order. Example: pages A B C D E with B and D selected
        // and target index 3 (D, itself selected): the search back finds C, removal leaves A C E,
        // and the moved pages go after C, giving A C B D E.
        var targetKey: String? = pages.getOrNull(targetIndex)?.getKey()
        val noTarget = targetKey == null
        var targetPosition = 0

        for (i in pages.indices) {
            val page = pages.getOrNull(i)
            if (page != null && selectedPages.contains(page.getKey())) {
                // insertAfter is set only when the target page is among the moved pages.
                if (!noTarget && targetKey == page.getKey()) {
                    targetPosition = i
                    insertAfter = true
                }
                movedPages.add(page)
            }
        }

        // The target page is itself being moved: anchor on the nearest unselected page before it
        var insertAtStart = false
        if (insertAfter) {
            var anchorKey: String? = null
            var searchIndex = targetPosition
            while (searchIndex > -1) {
                val p = pages.getOrNull(searchIndex)
                if (p != null && !selectedPages.contains(p.getKey())) {
                    anchorKey = p.getKey()
                    break
                }
                searchIndex--
            }
            if (anchorKey == null) {
                // When every page before the target is moved too, the pages go to the start.
                insertAtStart = true
            } else {
                targetKey = anchorKey
            }
        }

        if (movedPages.isEmpty()) return

        // Remove
        for (p in movedPages) {
            pages.remove(p)
        }

        // Insert
        if (!insertAtStart && (noTarget || targetKey == null)) {
            // With no page at the target index, the moved pages go to the end.
            pages.addAll(pages.size, movedPages)
        } else {
            var finalInsertIndex = 0
            if (!insertAtStart) {
                // Example with an unselected target: A B C D E, B selected, target index 4 (E).
                // After removal the list is A C D E, E sits at index 3, and B is inserted there,
                // giving A C D B E.
                for (k in pages.indices) {
                    if (pages.getOrNull(k)?.getKey() == targetKey) {
                        finalInsertIndex = if (insertAfter) k + 1 else k
                        break
                    }
                }
            }
            pages.addAll(finalInsertIndex, movedPages)
        }

        // Save and update
        val docKeyVal = session.getDocKey()
        val dir = session.document?.getDocumentDir() ?: return
        DocumentPage.savePages(docKeyVal, dir, pages)
        // The saved list is refreshed through updateDocumentLinks. Documents holding references to
        // this one are then collected for the caller, and the same key may be added more than
        // once.
        updateDocumentLinks(docKey)

        // Collect keys of linked documents that need updating
        val highlights = session.highlightRefs
        if (highlights != null) {
            for (ref in highlights) {
                val linkedDocKey = ref.source.getDocumentKey() ?: continue
                needUpdateDocKeys.add(linkedDocKey)
            }
        }

        val notes = session.noteRefs
        if (notes != null) {
            for (ref in notes) {
                val linkedDocKey = ref.destination.getDocumentKey() ?: continue
                needUpdateDocKeys.add(linkedDocKey)
            }
        }
    }

    fun convertImageToPdf(imagePath: String, parentPath: String, temporaryImagePdfPath: String) {
        var bitmap: Bitmap? = BitmapFactory.decodeFile(imagePath)
        // The decoded image is reduced by limitBitmapSize, and the PDF page is made exactly its
        // pixel size. An image that doesn't decode writes nothing and throws nothing.
        bitmap = FileStorage.helper.limitBitmapSize(bitmap)
        if (bitmap != null) {
            val pdfDocument = android.graphics.pdf.PdfDocument()
            val pageInfo =
                android.graphics.pdf.PdfDocument.PageInfo.Builder(
                    bitmap.width,
                    bitmap.height,
                    1
                ).create()
            val page = pdfDocument.startPage(pageInfo)
            val canvas = page.canvas
            val paint = Paint()
            // Opaque white: for drawBitmap only the paint's alpha matters, so the bitmap is drawn
            // fully opaque.
            paint.color = Color.WHITE
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            pdfDocument.finishPage(page)
            try {
                val parentFile = File(parentPath)
                if (!parentFile.exists()) {
                    parentFile.mkdirs()
                }
                // Write errors are printed and swallowed; the PdfDocument is closed either way.
                FileOutputStream(temporaryImagePdfPath).use { fileOutputStream ->
                    pdfDocument.writeTo(fileOutputStream)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                pdfDocument.close()
            }
        }
    }

    fun copyItemTree(
        source: List<Outline>?,
        out: Outline,
        noteIdMap: ArrayMap<String, String>
    ) {
        // A null source leaves out's children untouched; otherwise they are replaced. Each copied
        // node's link goes through noteIdMap, keeping the old link when there is no entry, and a
        // missing action type becomes 0.
        if (source == null) return
        out.setChildren(ArrayList())
        for (it in source) {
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

        // Reads one backup folder. Its .itemInfo gives the folder's name, colour, favourite flag
        // and dates; a folder item is created for it, and every .flx file inside is returned with
        // that folder's key for restoring.
        val loadPath = "${directory.absolutePath}/.itemInfo"
        val loadFile = File(loadPath)
        // A missing .itemInfo has length 0. setInput(fileBytes, 8, -8) then throws, and the outer
        // catch leaves backupItem null, so the name falls back to the directory name.
        val size = loadFile.length().toInt()
        val fileBytes = ByteArray(size)
        var fileInputStream: FileInputStream? = null
        try {
            fileInputStream = FileInputStream(loadFile)
            fileInputStream.read(fileBytes)
        } catch (e: Exception) {
        } finally {
            fileInputStream?.close()
        }

        try {
            var json: String? = null
            try {
                // Skip the 8-byte header; the rest is raw deflate data.
                val inflater = Inflater(true)
                inflater.setInput(fileBytes, 8, size - 8)
                // The output buffer is 16 times the file size, so at most that much decompressed
                // JSON is read. Example: a 200-byte file inflates 192 bytes of data into a
                // 3,200-byte buffer.
                val bytes = ByteArray(size * 16)
                val decompress = inflater.inflate(bytes)
                inflater.end()
                json = String(bytes, 0, decompress, Charsets.UTF_8)
            } catch (e2: UnsupportedEncodingException) {
                json = null
            } catch (e3: DataFormatException) {
                json = null
            }
            if (json != null) {
                // The inflated text is URL-decoded before it is parsed as a BackupItem; any
                // failure leaves backupItem null.
                backupItem = Gson().fromJson(
                    StringReader(
                        URLDecoder.decode(
                            json,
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
            val colors = DrawingResources.folderColorOptions
            val colorItem = colors.size
            // The colour index is the first option whose colour matches; with no match it ends as
            // 0.
            for (i in 0 until colorItem) {
                val colorEntry = colors.getOrNull(i)
                if (colorEntry != null && colorEntry.third == itemColor) {
                    colorItemIdx = i
                    break
                } else {
                    colorItemIdx = 0
                }
            }
            val fileName = backupItem.name
            name = if (fileName != null) fileName else directory.absolutePath.substringAfterLast("/")
        }
        if (name == null) {
            name = srcAbsPath.substringAfterLast("/")
        }

        // The folder is created under parentId and the list is saved each time (needBackup true);
        // a name clash gets a numbered name.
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
        // Subfolders are read recursively with the new folder as parent; files count only when
        // their extension is exactly "flx".
        val subFiles = directory.listFiles()
        if (subFiles != null) {
            val len = subFiles.size
            var i = 0
            while (i < len) {
                val subFile = subFiles[i]
                if (subFile.isDirectory) {
                    restoreInfos.addAll(collectFlexFiles(subFile, itemId))
                } else {
                    val fileName2 = subFile.path
                    val suffix = fileName2.substringAfterLast("/").substringAfterLast(".")
                    if (suffix == "flx") {
                        restoreInfos.add(RestoreInfo(itemId, subFile))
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
        // The attachment must exist in the document's PDF attachment folder.
        val file = String.format("%s/%s", *arrayOf<Any>(docInfo.attachmentPdfDir, attachmentKey))
        if (!File(file).exists()) {
            return false
        }
        try {
            val itemChild = FileHelper.docKeysInProgress
            // Opening the PDF with the password and rebuilding the document's pages, outlines and
            // objects runs while holding FileHelper's in-progress set as a lock. Any exception,
            // such as one from a wrong password, releases the path and gives false.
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
        // Only after success is the password stored for the attachment, the item's type updated
        // from the info, and both the info file and the list saved.
        docInfo.putAttachment(attachmentKey, plainPassword, false)
        findItem.setType(docInfo.type)
        docInfo.saveInfo(docInfo.infoFilePath, false)
        saveDocumentList(false)
        return true
    }

    fun validateItemKeys(keys: Set<String?>?): Boolean {
        keys ?: return true
        // Null keys pass. First the document keys of every selected document are gathered.
        val allNoteKeys = ArraySet<String>()
        for (noteKey in keys) {
            if (noteKey != null) {
                val docItem: FileItem? = findFileItem(noteKey, true)
                if (docItem == null || !docItem.isDocument() || docItem.documentKey == null) {
                    continue
                }
                val documentKey = docItem.documentKey!!

                allNoteKeys.add(String(documentKey.toCharArray()))
            }
        }
        // Then each selected item must be self-contained: every knowledge box destination and
        // every note reference source has to point to a selected document, else the result is
        // false.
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
        // Each cached session is reset before the cache and the note list cache are emptied.
        val cache =CacheRegistry.documentCache
        for ((_, session) in cache) {
            PdfDocumentSession.resetSession(session)
        }
        cache.clear()
        CacheRegistry.noteListCache.clear()
    }

    fun loadDocumentList(filePath: String): Boolean {
        // Recovery load from a file holding two back-to-back copies. The first copy replaces the
        // top-level list and is saved with the merge flag, so the list file keeps its earlier
        // modified time when it had one. Any failure gives false.
        val gson = GsonBuilder().registerTypeAdapter(ItemListWrapper::class.java, JBelvirixDocumentListAdapter()).create()
        val documentListFile = File(filePath)
        if (!documentListFile.isFile || !documentListFile.exists()) {
            return false
        }
        val body = extractJsonBlock(FileReader(filePath).use { it.readText() })
        if (body == null) {
            return false
        }
        return try {
            val wrapper = gson.fromJson(body, ItemListWrapper::class.java) as ItemListWrapper?
            if (wrapper != null) {
                CacheRegistry.documentList = wrapper.items.toMutableList()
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
        noteRefs: List<TemplateAttachmentCopyData>,
        idMap: String,
        sameFiles: MutableList<DocumentPage>,
        lastRawNotePageInfo: MutableMap<String, String>,
        startItemIdx: Int,
        startPageIdx: Int,
        startNotePageInfos: Int,
        lastSameFiles: MutableList<String>,
        lastNoteId: MutableMap<String, String>,
        hasNote: Boolean,
        lastPage: MutableList<String>,
        callback: ProgressCallback
    ) {
        var outOfBounds: Boolean
        // Works through noteRefs one entry per call, at index startNotePageInfos, calling itself
        // for the next entry; past the end it reports onEnd.
        if (startNotePageInfos >= noteRefs.size) {
            callback.onEnd()
            return
        }
        // outOfBounds marks the last entry. It is passed to copyPageMapping as its isTemplate
        // argument, so only the call for the last entry refreshes the target's links.
        if (startNotePageInfos == noteRefs.size - 1) {
            outOfBounds = true
        } else {
            outOfBounds = false
        }
        val rawNotePageInfo: TemplateAttachmentCopyData? = noteRefs.getOrNull(startNotePageInfos)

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
        // Entries whose page sits on a template attachment are exported as a PDF first; other
        // entries just point the page at idMap.
        if (rawNotePageInfo.hasPageAttachment) {
            val attachmentKey = rawNotePageInfo.attachmentKey
            var existingFileName: String? = null
            val path = targetDocument.templateInfoPath

            var exists = false
            // The target's template info tells whether this attachment was already copied
            // (matching sourceKey); its stored file name is then reused.
            for (attachmentInfo in loadTemplateInfo(path).items) {
                if (attachmentInfo.sourceKey == attachmentKey) {
                    exists = true
                    existingFileName = attachmentInfo.fileName
                    break
                }
            }
            val strList = ArrayList<String>()
            strList.add(rawNotePageInfo.pageKey)
            processPages(startSession, strList, false, object : PdfProcessingHost.PdfDocumentCallback {

                override fun onFinished(document: PdfDocument) {
                    val finalFilePath: String
                    val attachmentDir = StoragePaths.attachmentDirectory(itemKey)
                    val generatedName = UUID.randomUUID().toString()
                    val upperCase = generatedName.uppercase(Locale.ROOT)
                    val pageReference = page.reference
                    if (!exists) {
                        if (pageReference != null) {
                            // A new attachment is saved as a copy under a random upper-case name
                            // in the target's attachment folder, and recorded in the template info
                            // and the document's attachments. A failed save ends the run with
                            // onEnd.
                            val format = String.format("%s/%s", attachmentDir, upperCase)
                            if (!document.saveAsCopy(
                                    context,
                                    format,
                                    PdfDocumentSaveFlags.NO_INCREMENTAL
                                )
                            ) {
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
                    // The exported PDF is kept in highlightRefs under the file name used.
                    highlightRefs[finalFilePath] = document
                    arrayList.add(page)

                    // The 13 arguments map onto copyPageMapping's parameters in order, so hasNote
                    // arrives as isFlattened, startItemIdx as insertIndex and lastPage as
                    // needUpdateDocList.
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
                        // After the recursive call for the last entry has returned, onBegin is
                        // reported, following the onEnd that call gave.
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
            // Non-template entries use page index startPageIdx in the idMap file, and that index
            // advances only on this branch; onPage is reported with the entry index.
            val pageReference = page.reference
            pageReference?.setValue(idMap, startPageIdx)
            arrayList.add(page)
            targetDocument.putAttachment(idMap, "", true)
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

    /**
     * Progress for processDocumentsRecursively: onPage per non-template entry, onEnd when the list
     * is done or a step fails, and onBegin after the last entry's chain returns.
     */
    interface ProgressCallback {
        fun onBegin()
        fun onPage(pageCount: Int)
        fun onEnd()
    }

    // Copies pages between documents (with their annotations, references and thumbnails),
    // creates and removes file items, deletes documents and restores template attachments.
    // ─── Page Copy ───
    fun copyPage(
        srcDocItem: PdfDocumentSession,
        srcPageKey: String,
        dstDocItem: PdfDocumentSession,
        dstPageKey: String,
        updateReferences: Boolean,
        pageKeyMappings: Map<String, String>,
        needUpdateDocList: MutableList<String>,
    ) {
        // Copies one page's object files to the destination page key; then, when updateReferences
        // is set, its reference links; and finally its cached thumbnails.
        val srcDoc = srcDocItem.document ?: return
        val srcDir = srcDoc.getDocumentDir() ?: return
        val dstDoc = dstDocItem.document ?: return
        val dstDir = dstDoc.getDocumentDir() ?: return

        val mappedKeys = ArrayMap<String, String>()
        copyPageAnnotations(srcDir, srcPageKey, dstDoc.getKey(), dstDir, dstPageKey, pageKeyMappings, mappedKeys, null)

        if (updateReferences) {
            // Copy the references that start or end on the source page, then remap their ids in the linked documents.
            val refIdMap = ArrayMap<String, String>()
            val docKeysToUpdate = mutableListOf<String>()
            var hasNewRefs = false

            // Highlight references that start on the source page are copied, with their source
            // moved to the new page. When their destination annotation was copied with the page,
            // that end is moved to the new annotation key as well.
            srcDocItem.highlightRefs?.forEach { ref ->
                val srcKey = ref.getSource().key
                if (srcKey != null && srcKey == srcPageKey) {
                    val newRef = ref.copy().also {
                        it.getSource().setLocation(dstDoc.getKey(), dstPageKey)
                        val dstKey = it.getDestination().targetKey
                        if (dstKey != null && mappedKeys.containsKey(dstKey)) {
                            it.getDestination().setTargetKey(dstDoc.getKey(), dstPageKey, mappedKeys.getOrDefault(dstKey, dstKey))
                        }
                        it.saveReference()
                    }
                    refIdMap[ref.id] = newRef.id
                    newRef.getDestination().getDocumentKey()?.let { dk ->
                        if (!docKeysToUpdate.contains(dk)) docKeysToUpdate.add(dk)
                    }
                    dstDoc.addReference(newRef.id)
                    hasNewRefs = true
                }
            }
            // Note references whose destination annotation was copied are copied and pointed at
            // the new annotation; their source is moved too when it sat on the source page.
            srcDocItem.noteRefs?.forEach { ref ->
                val dstKey = ref.getDestination().targetKey
                if (dstKey != null && mappedKeys.containsKey(dstKey)) {
                    val newRef = ref.copy().also {
                        it.getDestination().setTargetKey(dstDoc.getKey(), dstPageKey, mappedKeys.getOrDefault(dstKey, dstKey))
                        val newSrcKey = it.getSource().getKey()
                        if (newSrcKey != null && newSrcKey == srcPageKey) {
                            it.getSource().setLocation(dstDoc.key, dstPageKey)
                        }
                        it.saveReference()
                    }
                    refIdMap[ref.id] = newRef.id
                    newRef.getSource().getDocumentKey()?.let { dk ->
                        if (!docKeysToUpdate.contains(dk)) docKeysToUpdate.add(dk)
                    }
                    dstDoc.addReference(newRef.id)
                    hasNewRefs = true
                }
            }
            // When any reference was copied, the destination info is saved. Each linked document
            // then swaps the old reference ids it lists for the new ones and is reported in
            // needUpdateDocList. Example: a linked list [r1, r9] with r1 copied as r2 ends as [r9,
            // r2].
            if (hasNewRefs) {
                dstDoc.saveInfo(dstDoc.getInfoFilePath(), false)
                for (docKey in docKeysToUpdate) {
                    val docFi = findDocument(docKey) ?: continue
                    val docInfo = DocumentInfo.DocumentInfoLoader.load(docFi.getInfoPath()) ?: continue
                    val refs = docInfo.getReferences() ?: continue
                    val removeIds = mutableListOf<String>()
                    val addIds = mutableListOf<String>()
                    var needsSave = false
                    for (refId in refs) {
                        if (refIdMap.containsKey(refId)) {
                            addIds.add(refIdMap[refId] ?: refId)
                            removeIds.add(refId)
                            needsSave = true
                        }
                    }
                    if (needsSave) {
                        docInfo.getReferences()?.removeAll(removeIds)
                        docInfo.getReferences()?.addAll(addIds)
                        needUpdateDocList.add(docInfo.getKey())
                        docInfo.saveInfo(docInfo.getInfoFilePath(), false)
                    }
                }
            }
        }

        CacheThumbCopier.copyPageThumbnails(srcDoc.getKey(), srcPageKey, dstDoc.getKey(), dstPageKey)
    }

    // ─── FileItem Operations ───
    fun removeFileItems(fileItemKeys: List<String>, deleteDirectly: Boolean) {
        // Each item goes to the trash without saving. With deleteDirectly it is then removed from
        // the trash and its files deleted, and each such step saves the trash file. The document
        // list and trash are saved once more at the end.
        val iter = fileItemKeys.iterator()
        while (iter.hasNext()) {
            val fileItemKey = iter.next()
            removeFileItem(fileItemKey, false)
            if (deleteDirectly) {
                removeTrashItem(fileItemKey)
            }
        }
        saveDocumentList(false)
        saveTrashList(false)
    }

    fun createFileItem(parentKey: String?, colorIndex: Int, name: String, key: String?, needBackup: Boolean): String {
        // A parent key that doesn't resolve puts the folder at the top level.
        val parent = parentKey?.let { findFileItem(it, true) }
        val uniqueName = makeUniqueName(name, false, parent)
        // A colour index outside the options gives blue.
        val colorName = DrawingResources.folderColorOptions.getOrNull(colorIndex)?.third ?: DrawingResources.blue
        val newFI = FileItem(uniqueName, DocumentKind.type_directory, parent, colorName)
        // A given key replaces the generated one.
        if (key != null) newFI.setKey(key)
        if (parent == null) {
            CacheRegistry.documentList.add(newFI)
        } else {
            parent.addChild(newFI)
        }
        if (needBackup) saveDocumentList(false)
        return newFI.getKey()
    }

    fun deleteDocument(documentKey: String) {
        // Runs only when the registry opens a session. Its pending keys are used, or, when that
        // list is empty, it is filled with every file name in the attachment folder; each key is
        // then removed through FileHelper.
        CacheRegistry.openDocument(documentKey)?.pendingKeys?.let { keys ->
            if (keys.isEmpty()) {
                CacheRegistry.findDocumentItem(documentKey)?.document?.getAttachmentPdfDir()?.let { dirPath ->
                    File(dirPath).list()?.forEach { name -> keys.add(name) }
                }
            }
            keys.forEach { FileHelper.removeAttachment(it, false) }
        }
        CacheRegistry.documentCache.remove(documentKey)
        CacheRegistry.noteListCache.remove(documentKey)
        // Files directly inside the document's cache folder are deleted one by one. File.delete
        // does not remove a non-empty subfolder, and the folder itself stays.
        val docDirPath = String.format("%s/%s", String.format("%s/%s", StoragePaths.userCachePath, "Documents"), documentKey)
        val docDir = File(docDirPath)
        if (docDir.exists() && docDir.isDirectory) {
            docDir.list()?.forEach { name ->
                File(String.format("%s/%s", docDirPath, name)).delete()
            }
        }
        BitmapCache.removeDocument(documentKey)
    }

    // ─── Template Restore ───
    fun restoreTemplates(context: Context, docKey: String) {
        val docItem = getDocumentInfo(docKey) ?: return
        val pages = docItem.pages
        val docInfo = docItem.document ?: return
        val attachDir = docInfo.getAttachmentPdfDir() ?: return
        if (pages == null) return
        val dir = File(attachDir)
        if (!dir.isDirectory || !dir.exists()) return

        // Three sets are tracked: files present in the attachment folder, template entries whose
        // file is missing, and all template entries. The page loop then takes out everything a
        // page uses.
        val existingFiles = (dir.listFiles()?.map { it.name } ?: emptyList()).toMutableSet()
        val templateInfo = loadTemplateInfo(docInfo.getTemplateInfoPath())
        val orphanEntries = mutableListOf<AttachmentInfo>()
        val orphanKeys = mutableListOf<String>()
        val allEntries = mutableListOf<AttachmentInfo>()

        for (entry in templateInfo.entries) {
            if (entry.attachmentKey !in existingFiles) {
                orphanKeys.add(entry.attachmentKey)
                orphanEntries.add(entry)
            }
            allEntries.add(entry)
        }

        for (page in pages) {
            val fl = page.attachmentPage ?: continue
            val key = fl.file
            existingFiles.remove(key)
            orphanKeys.remove(key)
            allEntries.removeIf { it.attachmentKey == key }
        }
        // Keep only the entries whose file is missing but is still used by a page.
        for (k in orphanKeys) {
            orphanEntries.removeIf { it.attachmentKey == k }
        }
        // Files no page uses are deleted and dropped from the document's attachments, except one
        // named by the document key.
        if (existingFiles.isNotEmpty()) {
            for (staleFile in existingFiles) {
                if (staleFile == docKey) continue
                val stalePath = String.format("%s/%s", attachDir, staleFile)
                val staleF = File(stalePath)
                if (staleF.exists()) {
                    staleF.deleteRecursively()
                    val copyrightText = docInfo.getAttachments()[staleFile] ?: ""
                    CacheRegistry.findDocumentItem(docKey)?.document?.removeAttachment(staleFile, copyrightText)
                }
            }
        }

        // Entries no page uses are removed, and used-but-missing files are copied back from the
        // app's template assets. Both happen, and the template info file is rewritten, only when
        // at least one unused entry exists. Example: entries T1 (used, file missing) and T2
        // (unused) restore T1's file and drop T2.
        if (allEntries.size > 0) {
            allEntries.forEach { templateInfo.entries.remove(it) }
            for (entry in orphanEntries) {
                val templateItem = TemplateDataController.getTemplateItemByKey(entry.key) ?: continue
                val fileName = templateItem.fileName ?: continue
                val basePath = docInfo.getAttachmentPdfDir()
                val dstPath = entry.attachmentKey
                try {
                    val templateDir = TemplateDataProvider.getTemplateDir(fileName)
                    val cachePath = DrawingResources.copyAssetToCache(context, templateDir + fileName, fileName).path
                    FileUtils.copyFile(cachePath, String.format("%s/%s", basePath!!, dstPath!!), "restoreTemplate", true)
                } catch (e: Exception) { }
            }
            val savePath = docInfo.getTemplateInfoPath()
            val gson = GsonBuilder()
                .registerTypeAdapter(PageEntryList::class.java, TemplateInfoTypeAdapterForSerialize())
                .create()
            try {
                val writer = FileStorage.helper.createWriter(
                    savePath
                )
                gson.toJson(templateInfo, writer)
                writer.flush()
                writer.close()
            } catch (e: Exception) { }
        }
    }

    // Removes pages from documents, removes trash items, sanitises file names,
    // restores documents from backups and copies pages inside a document.
    //Remove page from document
    fun removePagesFromDocument(documentKey: String, delPageKeys: List<String>, needUpdateReferenceDoclist: ArrayList<String>, inBackground: Boolean): Boolean {
        val documentSession = getDocumentInfo(documentKey) ?: return false
        val currentPages = documentSession.pages ?: return false
        val newPages: ArrayList<DocumentPage> = ArrayList()
        var deletedReferenceKeys: ArrayList<String> = ArrayList()
        var refHighlightsToRemove: ArrayList<ReferenceLink> = ArrayList()
        var refNoteToRemove: ArrayList<ReferenceLink> = ArrayList()
        // Pages being removed that have a cached page model get their objects saved first; the
        // remaining pages form the new page list.
        val cachedPages = PageCacheManager.getDocumentCache(documentKey)
        currentPages.forEach { page ->
            if (delPageKeys.contains(page.key)) {
                if (cachedPages != null) {
                    val pageModel = cachedPages[page.key]
                    if (pageModel != null) {
                        pageModel.prepare()
                        pageModel.saveObjects(setOf(AnnotationType.drawingBallPen.value), true, true)
                    }
                }
            } else {
                newPages.add(page)
            }
        }
        //step remove referhighlights
        documentSession.highlightRefs?.let { refHighlights ->
            refHighlights.forEach { ref ->
                var sourcePage: String? = ref.source.pagePath
                // Highlight references whose source page is deleted are dropped from the session,
                // and their destination's file name is added to the caller's list once.
                sourcePage = StoragePaths.pageKeyFromPath(sourcePage)
                if (sourcePage != null && delPageKeys.contains(sourcePage)) {
                    refHighlightsToRemove.add(ref)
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
            refHighlightsToRemove.forEach { item ->
                documentSession.highlightRefs?.remove(item)
            }
        }
        //step remove referNotes
        documentSession.noteRefs?.let { refNotes ->
            refNotes.forEach { ref ->
                var destPagePath: String? = ref.destination.pagePath
                // Note references whose destination page is deleted are handled the same way,
                // collecting the source's file name instead.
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

        // With inBackground false, each dropped reference id leaves the document's reference list
        // and its reference file is deleted. Either way, the info file is saved when any reference
        // was dropped.
        if (deletedReferenceKeys.isNotEmpty()) {
            val total = deletedReferenceKeys.size
            for (i in 0 until total) {
                val deletedRefKey = deletedReferenceKeys.getOrNull(i)
                if (deletedRefKey != null) {
                    if (!inBackground) {
                        documentSession.document?.getReferences()?.remove(deletedRefKey)
                        val pathReference2 = ReferenceLink.ReferenceStore.referencePathFor(deletedRefKey)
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
        DocumentPage.PageStore.savePages(docKeyTemp, docFolder, newPages)
        updateDocumentLinks(documentKey)
        // Removing every page removes the document itself: it leaves its parent or the top-level
        // list, its files are deleted and the list is saved. It does not go to the trash.
        if (newPages.isEmpty()) {
            //remove document from document list
            documentSession.fileKey?.let { findFileItem(it, true) }?.let { item ->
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
        // Permanent delete: the entry leaves the trash, the item's files and folders are deleted,
        // and the trash file is saved. An unknown key does nothing.
        val trashItem = findTrashItem(fileItemKey) ?: return
        documentItems.remove(trashItem)
        deleteDocumentFiles(trashItem.item)
        saveTrashList(false)
    }

    fun sanitizeFileName(_originalName: String): String {
        // Replaces each of / NUL \ | : * ? < > and the double quote with an underscore. Example:
        // "a/b:c?" becomes "a_b_c_".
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
        // Unpacks one .flx archive into a cleared cache folder and rebuilds it as a new document
        // with new keys for the document, its attachments, pages and objects, recording each
        // mapping in restoreKeyMappingInfo.
        val restoreRootPath = FileStorage.helper.joinPath(FileStorage.helper.joinPath(StoragePaths.userCachePath, "restore/flexcilbackup"), "Documents")
        val restoreRootFolder = File(restoreRootPath)
        if (restoreRootFolder.exists()) {
            restoreRootFolder.deleteRecursively()
        }
        val retore_target_folder = FileStorage.helper.joinPath(FileStorage.helper.joinPath(StoragePaths.userCachePath, "restore/flexcilbackup"), "Documents")
        var filePerDir = File(retore_target_folder)
        if (!filePerDir.exists()) {
            filePerDir.mkdirs()
        }
        if (ZipUtils.unzip(restoreInfo.fileItem.getAbsolutePath(), retore_target_folder)) {
            var documentFolderItem: FileItem? = null
            val restorePosition = restoreInfo.parentKey
            if (restorePosition != null) {
                documentFolderItem = findFileItem(restorePosition, true)
            }
            //update document item
            val documentRestoreFolder = FileStorage.helper.joinPath(retore_target_folder, "info")
            val documentinfo: DocumentInfo
            // No readable info file ends the restore with nothing created.
            var baseInfo = DocumentInfo.DocumentInfoLoader.load(documentRestoreFolder)
            if (baseInfo != null) {
                documentinfo = baseInfo
            } else {
                return
            }

            // The restored document starts with an empty reference list.
            documentinfo.getReferences()?.clear()

            val newDisplayName = documentinfo.getName()
            // The name is made unique within the target folder, or within the top level when there
            // is none.
            documentinfo.renameDocument(makeUniqueName(newDisplayName, true, documentFolderItem), false)

            val oldDocKey = String(documentinfo.getKey().toCharArray())
            documentinfo.resetKey()
            // wordIndex maps the old document key to the new one, and pageIndex gets a bucket set
            // under the new key, filled below.
            restoreKeyMappingInfo.wordIndex.put(oldDocKey, String(documentinfo.getKey().toCharArray()))

            val newDocKey = String(documentinfo.getKey().toCharArray())
            val pageMapping = SearchIndex.SearchIndexBuckets()
            restoreKeyMappingInfo.pageIndex.put(newDocKey, pageMapping)

            val docFolderPath = documentinfo.getDocumentDir()
            val docFolder = File(docFolderPath)
            if (!docFolder.exists()) {
                docFolder.mkdirs()
            }

            val restorePDFFolder = FileStorage.helper.joinPath(retore_target_folder, "attachment/PDF")
            val pdfDestinationFolder = FileStorage.helper.joinPath(documentinfo.getDocumentDir(), "attachment/PDF")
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
                // Attachment keys that resolve outside the unpacked PDF folder are skipped. Each
                // accepted one is copied under a new token and recorded in byName.
                if (!isInsideFolder(restorePDFFolder, FileStorage.helper.joinPath(restorePDFFolder, key))) {
                    Log.w("Restore", "wrong Attachment Key")
                    continue
                }
                var newPDFName = FileStorage.helper.getUpperCaseToken()
                newAttachmentDocList.put(newPDFName, String(value.toCharArray()))
                byNameMapping.put(String(key.toCharArray()), String(newPDFName.toCharArray()))

                FileUtils.copyFile(FileStorage.helper.joinPath(restorePDFFolder, key), FileStorage.helper.joinPath(pdfDestinationFolder, newPDFName), "restoreBackupFile", true)

                restotePDFFileList1.remove(key)
            }
            // Files in the folder that no attachment entry named are copied too, with an empty
            // value.
            if (restotePDFFileList1.isNotEmpty()) {
                for (filename in restotePDFFileList1) {
                    val oldPDFFilename = String(filename.toCharArray())
                    val newPDFFilename = FileStorage.helper.getUpperCaseToken()
                    newAttachmentDocList.put(newPDFFilename, "")
                    byNameMapping.put(oldPDFFilename, String(newPDFFilename.toCharArray()))

                    FileUtils.copyFile(FileStorage.helper.joinPath(restorePDFFolder, oldPDFFilename), FileStorage.helper.joinPath(pdfDestinationFolder, newPDFFilename), "restoreBackupFile_1", true)
                }
            }
            // The info's attachment map is replaced with the new names.
            documentinfo.getAttachments().clear()
            for ((key, value) in newAttachmentDocList) {
                documentinfo.getAttachments().put(key, value)
            }
            val recordFileName = "audiorecord.refs"
            val restoreRecordPath = FileStorage.helper.joinPath(retore_target_folder, recordFileName)
            val recordFileRestore = File(restoreRecordPath)
            if (recordFileRestore.exists() && recordFileRestore.isFile) {
                FileUtils.copyFile(restoreRecordPath, FileStorage.helper.joinPath(documentinfo.getDocumentDir(), "audiorecord.refs"), "restoreBackupFile_2", true)
            }
            // Thumbnails are copied at three sizes; copyFile's result is ignored, so missing sizes
            // are just absent.
            FileUtils.copyFile(FileStorage.helper.joinPath(retore_target_folder, "thumbnail"), FileStorage.helper.joinPath(docFolderPath, "thumbnail"), "restoreBackupFile_thum1", true)
            FileUtils.copyFile(FileStorage.helper.joinPath(retore_target_folder, "thumbnail@2x"), FileStorage.helper.joinPath(docFolderPath, "thumbnail@2x"), "restoreBackupFile_thum2", true)
            FileUtils.copyFile(FileStorage.helper.joinPath(retore_target_folder, "thumbnail@3x"), FileStorage.helper.joinPath(docFolderPath, "thumbnail@3x"), "restoreBackupFile_thum3", true)

            var reloadDocuments = DocumentPage.PageStore.loadPages(retore_target_folder)
            if (reloadDocuments != null) {
                pageMapping.byTag.let { pageMappingList ->
                    for (page in reloadDocuments) {
                        val oldPageKey = String(page.key.toCharArray())
                        // Each page gets a new key. The current page follows it, its attachment
                        // file is renamed through byName, and the old and new keys go into byTag.
                        page.resetKey()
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
                    val outlineFilePath: String = FileStorage.helper.joinPath(retore_target_folder, "outlines")
                    val outlines = Outline.OutlineUtil.readOutlines(outlineFilePath)
                    if (outlines != null) {
                        // Outline page links and bookmark page keys are remapped through byTag
                        // before being written into the new folder.
                        remapOutlineLinks(outlines, pageMappingList)
                        Outline.OutlineUtil.writeOutlines(documentinfo.getKey(), FileStorage.helper.joinPath(documentinfo.getDocumentDir(), "outlines"), outlines)
                    }

                    //Update bookmark
                    val bookMarkpath = FileStorage.helper.joinPath(retore_target_folder, "bookmark")
                    val bookmarkList = Bookmark.BookmarkReader.readBookmarks(bookMarkpath)
                    if (bookmarkList != null) {
                        for (mark in bookmarkList) {
                            mark.resetKey()
                            val pageKey = pageMappingList.get(mark.pageKey)
                            if (pageKey != null) {
                                mark.updatePageKey(String(pageKey.toCharArray()))
                            }
                        }

                        val format = String.format("%s/%s", documentinfo.getDocumentDir(), "bookmark")
                        val bookmarkgBuilder = GsonBuilder()
                        bookmarkgBuilder.excludeFieldsWithoutExposeAnnotation()
                        val bookmarkgGson: Gson = bookmarkgBuilder.create()
                        try {
                            var bookmarkgWriter: Writer
                            bookmarkgWriter = FileStorage.helper.createWriter(format)
                            bookmarkgGson.toJson(bookmarkList, bookmarkgWriter)
                            bookmarkgWriter.flush()
                            bookmarkgWriter.close()
                        } catch (e: Exception) {
                            // ko thể write được
                        }
                    }
                    for ((oldPageKey, newPageKey) in pageMappingList) {
                        // Object files are then copied page by page from the unpacked folder, with
                        // byDate receiving annotation key changes and byPath each page's object
                        // map.
                        copyPageAnnotations(retore_target_folder, oldPageKey, documentinfo.getKey(), documentinfo.getDocumentDir(), newPageKey, pageMappingList, pageMapping.byDate, pageMapping.byPath)
                    }

                    //Add document to list
                    val researchFileItem = FileItem(documentinfo)
                    // The item joins the target folder when that is a Drawable2, else the top
                    // level; then the info and the list are saved.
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
                // No page list in the archive deletes the new folder and creates no item.
                docFolder.deleteRecursively()
                Log.w("Restore", "Fail Restore Because page is Empty.")
            }
        }
    }

    fun copyPagesToDocument(context: Context, documentKey: String, copyPageKeys: List<String>, needUpdateDocList: ArrayList<String>, callback: ScrollListener) {
        //copy to another or same
        var pagelist = getDocumentInfo(documentKey)?.pages
        if (pagelist == null) {
            callback.onDismiss()
            return
        }
        // The copies go right after the last selected page. Example: selected pages at indexes 1
        // and 3 give posMax 4, so the copies land before the page that was at index 4, or at the
        // end.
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
        val fromInfo = getDocumentInfo(documentKey) ?: run { callback.onDismiss(); return }
        val toInfo = getDocumentInfo(documentKey) ?: run { callback.onDismiss(); return }
        var fromList: MutableList<DocumentPage>? = null
        fromList = fromInfo?.pages
        var toList: MutableList<DocumentPage>? = null
        toList = toInfo?.pages
        if (fromList == null || toList == null) {
            callback.onDismiss()
            return
        }
        var newListPageKey: ArrayList<DocumentPage> = ArrayList()
        var newList: ArrayList<DocumentPage> = ArrayList()
        var allkeyOldNew: ArrayMap<String, String> = ArrayMap()
        // Each selected page gets a copy. The copies are what gets inserted, and allkeyOldNew maps
        // old keys to the copies' keys.
        for (i in 0 until fromList.size) {
            val page = fromList.getOrNull(i)
            if (page != null) {
                if (copyPageKeys.contains(page.key)) {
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
                // The same-document path copies through appendDocumentPages with isSameDocument
                // false, which copyPage receives as updateReferences, so reference links are not
                // copied. Success reports onComplete, failure onDismiss.
                callback.onComplete()
            } else callback.onDismiss()
        }
    }

    private fun isInsideFolder(baseFolder: String, filePath: String): Boolean {
        return try {
            // Compares canonical paths, so ".." parts and links are resolved first. Example: base
            // /r/PDF and key "../info" resolve to /r/info, which does not start with "/r/PDF/", so
            // the result is false. The base folder itself does not count as inside.
            val basePath = File(baseFolder).canonicalPath
            val targetPath = File(filePath).canonicalPath
            targetPath.startsWith(basePath + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    fun remapOutlineLinks(outlines: List<Outline>, pageMaping: ArrayMap<String, String>) {
        var linkKey: String? = null
        for (outline in outlines) {
            // Every outline gets a new key. Goto outlines take their mapped page key, while
            // unmapped links are kept and logged; children are handled recursively.
            outline.resetKey()
            if (outline.actionType != null && outline.actionType == GotoItemType.goto_.value) {
                linkKey = pageMaping.get(outline.link)
                if (linkKey != null) {
                    outline.updateLink(linkKey)
                } else {
                    Log.w("Restore", "wrong link Key")
                }
            }
            if (outline.children.isNotEmpty()) {
                remapOutlineLinks(outline.children, pageMaping)
            }
        }
    }

    /**
     * Keys of document folders under the Documents folder that hold a document info file but that
     * neither the document tree nor the trash lists: documents lost from the document list, which
     * the lab settings offer to recover.
     */
    fun getLostDocumentKeys(): List<String> {
        // Sorted by key so the list stays the same between calls.
        val folders = java.io.File(StoragePaths.documentsPath).listFiles() ?: return emptyList()
        return folders.filter { it.isDirectory && java.io.File(it, "info").isFile }
            .map { it.name }
            .filter { findDocument(it) == null && findTrashDocument(it) == null }
            .sorted()
    }

    /** The names the search code looks documents up by. */
    fun getFileItem(docKey: String): FileItem? = findDocument(docKey)
    fun getDocumentItem(docKey: String): PdfDocumentSession? = getDocumentByKey(docKey)

    /**
     * Looks the document key up through the registry.
     */
    fun findDocument(docKey: String): FileItem? {
        return CacheRegistry.findDocumentItem(docKey)
    }

    /**
     * Searches every trash entry's item, including folders' contents through findByDocumentKey.
     */
    fun findTrashDocument(documentKey: String): FileItem? {
        for (trashItem in documentItems) {
            val found = trashItem.item.findByDocumentKey(documentKey)
            if (found != null) {
                return found
            }
        }
        return null
    }

    /**
     * Adds documents in tree order, descending into folders; a folder with null children adds
     * nothing.
     */
    fun collectDocuments(list:ArrayList<FileItem>, items: List<FileItem>) {
        for (item in items) {
            if (item.isDocument()) {
                list.add(item)
            } else if (item.isDirectory()) {
                collectDocuments(list, item.children ?: mutableListOf())
            }
        }
    }

    fun getAllDocuments() : ArrayList<FileItem> {
        val list = ArrayList<FileItem>()
        collectDocuments(list, CacheRegistry.documentList)
        return list
    }

    fun saveDocumentList(isMerge: Boolean) {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(ItemListWrapper::class.java, JBelvirixDocumentListAdapter())
        val gson = builder.create()
        try {
            val listPath = StoragePaths.documentsListPath
            // The list is serialised to memory first, so nothing is written when serialisation
            // fails or gives empty text.
            val writer = StringWriter()
            gson.toJson(ItemListWrapper(CacheRegistry.documentList), writer)
            writer.flush()
            writer.close()
            val json = writer.toString()
            if (json.isNotEmpty()) {
                // write a backup copy first; the list itself is only overwritten once the backup exists
                val backupPath = String.format("%s_back", listPath)
                val backupWriter = FileStorage.helper.createWriter(backupPath)
                backupWriter.write(json)
                backupWriter.flush()
                backupWriter.close()
                val backupFile = File(backupPath)
                if (backupFile.exists() && backupFile.length() > 0L) {
                    // The previous modified time is read before overwriting, so a merge save can
                    // put it back.
                    val previousModified = FileStorage.helper.getLastModifiedOrNull(listPath)
                    val listWriter = FileStorage.helper.createWriter(listPath)
                    listWriter.write(json)
                    listWriter.flush()
                    listWriter.close()
                    // Normal saves notify the current activity on the main thread that the list
                    // changed. Merge saves instead restore the earlier modified time and send no
                    // notice.
                    if (!isMerge) {
                        CoroutineScope(Dispatchers.Main).launch {
                            (SessionHelper.activity as? WritingHost)?.onDataChanged("saveDocList", false, null)
                        }
                    } else if (previousModified != null) {
                        val listFile = File(listPath)
                        val lastModified = listFile.lastModified()
                        listFile.setLastModified(previousModified)
                        Log.d(
                            "okhttp sync",
                            "save doclist merge lastmodified - " + lastModified + " -> " + listFile.lastModified()
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getFragmentDocuments(fileItem: FileItem?): ArrayList<FileItem> {
        // A folder gives its children sorted by the documents setting; null gives the top-level
        // list sorted the same way.
        val list = ArrayList<FileItem>()
        if (fileItem != null) {
            fileItem.children?.forEach {
                list.add(it)
            }
            return sortFileItems(list, FragmentType.FRAGMENT_DOCS)
        }
        return  sortFileItems(CacheRegistry.documentList, FragmentType.FRAGMENT_DOCS)

    }

    fun collectFlaggedDocuments():  ArrayList<FileItem> {
        // Top-level favourites plus, for each top-level folder, whatever its getFavoriteItems
        // returns.
        val list = getFragmentDocuments(null)
        val result = ArrayList<FileItem>()
        list.forEach {
            if (it.isFavorite())  result.add(it)
            if (it.isDirectory()) {
                if (it.getFavoriteItems().isNotEmpty())  result.addAll(it.getFavoriteItems())
            }
        }
        return result
    }

    fun saveTemplateInfo(
        manager: DocumentManager,
        templateUrl: String,
        templateInfo: AttachmentInfo,
        log: String
    ) {
        // Appends the entry to the file's current list and rewrites the file. An existing entry
        // with the same key is not replaced, and write errors are swallowed.
        val templateInfoList = loadTemplateInfo(templateUrl)
        templateInfoList.entries.add(templateInfo)
        val builder = GsonBuilder()
        builder.registerTypeAdapter(PageEntryList::class.java, TemplateInfoTypeAdapterForSerialize())
        val gson = builder.create()
        try {
            val writer = FileStorage.helper.createWriter(templateUrl)
            gson.toJson(templateInfoList, writer)
            writer.flush()
            writer.close()
        } catch (e: Exception) {
        }
    }

    fun validateTrashItemKeys(itemKeys: Set<String>?): Boolean {
        // Null passes; otherwise every key must name an item in the trash.
        if (itemKeys == null) return true
        for (itemKey in itemKeys) {
            val fileItem = findTrashItem(itemKey)
            if (fileItem != null) continue
            return false
        }
        return true
    }

    fun copyPageMapping(documentKey: String): List<EditorPage>? {
        // Returns DocumentPage.copyPages for the document's page list, stamped with the current
        // time in milliseconds. Null when the document, its info, page list or folder is missing.
        val documentInfo = getDocumentInfo(documentKey) ?: return null
        val document = documentInfo.document ?: return null
        val pageList = documentInfo.pageList ?: return null
        val docDir = document.documentDir ?: return null

        return DocumentPage.copyPages(documentKey, docDir, pageList, System.currentTimeMillis())
    }

    fun removeFileItem(fileItemKey: String) {
        // Restores an item from the trash: it becomes valid, is renamed to a unique name, and goes
        // back into a folder it was deleted from.
        val foundItem = findTrashItem(fileItemKey) ?: return
        documentItems.remove(foundItem)

        foundItem.item.setState(ItemState.valid)
        val oldName = foundItem.item.name
        val isDocument = foundItem.item.isDocument()
        val selfRef = foundItem.item.getParentReference()?.get()
        // Uniqueness is checked among the children of the folder the item's own parent reference
        // points to, or the top level when it has none.
        var newName = makeUniqueName(oldName, isDocument, selfRef as? FileItem)
        foundItem.item.rename(newName, false)
        var parentDir: FileItem? = null
        // Every recorded parent is looked up and the last one still found wins; with none found,
        // the item goes to the top level.
        foundItem.parentInfo.forEach {
            val inParent = findFileItem(it, true)
            inParent?.let { pF ->
                parentDir = pF
            }
        }

        parentDir?.addChild(foundItem.item)
            ?: run { CacheRegistry.documentList.add(foundItem.item) }

        saveDocumentList(false)
        saveTrashList(false)
    }

    fun importDocument(
        attachmentPath: String,
        password: String,
        docType: DocumentKind,
        suggestedName: String?,
        targetFolderKey: String?,
        thumbnail: Bitmap?,
        linked: String?,
        callback: ProcessingListener?
    ): String? {
        val targetFolder = targetFolderKey?.let { findFileItem(it, true) }
        // Default name is the file name without its folder and last extension. Example:
        // "/x/Lecture.notes.pdf" gives "Lecture.notes".
        val tokenizedFilePath = attachmentPath.substringAfterLast("/").substringBeforeLast(".")
        val validatedName = makeUniqueName(
            suggestedName ?: tokenizedFilePath,
            true,
            targetFolder
        )
        // ForwardingTaskListener wraps the callback, so makeDocument gets a listener even when
        // callback is null. A null result returns null before anything is added to the tree.
        var createdFileItem = makeDocument(
            attachmentPath, password, validatedName, docType,
            thumbnail, linked ?: "", ForwardingTaskListener(callback)
        ) ?: return null

        targetFolder?.let {
            // The folder is stored in selfReference before the item is added to it.
            createdFileItem.selfReference = WeakReference<FileItem>(it)
            targetFolder.addChild(createdFileItem)
        } ?: run {
            CacheRegistry.documentList.add(createdFileItem)
        }
        // For notes, the file hash computed from pdfDocDir looks up the matching template record,
        // which is then recorded in the template info under the document key.
        if (createdFileItem.type == DocumentKind.type_note.value) {
            createdFileItem.document?.let {
                val docKey = it.key
                val hashKey = geometry.FileUtils.fileSha256(it.pdfDocDir) ?: ""
                val notePageConfigureItem = TemplateDataProvider.getTemplateItemByHash(hashKey)
                notePageConfigureItem?.let { record ->
                    saveTemplateInfo(
                        this,
                        it.templateInfoPath,
                        AttachmentInfo(record.key, docKey),
                        "addDocument"
                    )
                }
            }
        }
        saveDocumentList(false)
        return createdFileItem.key
    }

    fun insertTemplatePage(
        templatePath: String,
        documentKey: String,
        selectTemplateName: String,
        insertIndex: Int,
        onComplete: (String?) -> Unit
    ) {
        // Negative positions become 0 on the new-page path.
        var targetIndex = maxOf(0, insertIndex)
        val resultKey = UUID.randomUUID().toString().uppercase()
        val info = getDocumentInfo(documentKey)
        // Missing info, document or page list returns without calling onComplete.
        if (info == null) {
            return
        }
        val doc = info.document
        if (doc == null) {
            return
        }
        val sessionItem = info.pages
        if (sessionItem == null ) {
            return
        }

        val templInfoList = loadTemplateInfo(doc.templateInfoPath)
        val templItem = TemplateDataProvider.getTemplateItemByFileName(selectTemplateName)
        val existingTemplateKey = findTemplatePath(templInfoList, templItem)

        // When the template is already in the document and some page uses it, that page is copied
        // and inserted, and nothing is copied from templatePath.
        if (existingTemplateKey != null) {
            val prevPage =
                sessionItem.firstOrNull { it.attachmentPage?.file == existingTemplateKey }
            if (prevPage != null) {
                val newPage = prevPage.copy()
                sessionItem.add(insertIndex, newPage)
                val folder = info.document?.documentDir ?: return
                DocumentPage.savePages(documentKey, folder, sessionItem)
                updateDocumentLinks(documentKey)
                onComplete(documentKey)
                return
            }
        }

        // Otherwise the template PDF is copied into the attachment folder under its existing key
        // or a new upper-case UUID; a failed copy reports an empty string.
        val resultKey2 = existingTemplateKey ?: resultKey
        val docPath = StoragePaths.documentPdfAttachmentPath(documentKey)
        val targetFilePath = "$docPath/$resultKey2"

        val ok = FileUtils.copyFile(templatePath, targetFilePath, "restoreBackupFile", true)
        if (!ok) {
            onComplete("")
            return
        }

        // Page size comes from the template's first page, with 768 by 1024 when reading fails.
        var pageSize = PageRect(0f, 0f, 768f, 1024f)
        try {
            var size: Size? = null
            PdfDocument(templatePath, "").let { document ->
                size = document.getPageSize(0)
                document.close()
            }
            size?.let {
                pageSize =
                    PageRect(0f, 0f, it.width.toFloat(), it.height.toFloat())
            }
        } catch (e: Exception) {

        }

        var qs = AnnotationSubtypeList<Int>()
        qs.add(PdfAnnotationSubTypes.LINK.value)
        val attachment = FileLocation(resultKey2, 0)
        var pageItem = DocumentPage(attachment, pageSize, qs.toSet())

        // The page is inserted only when the template catalogue knows selectTemplateName; either
        // way onComplete then gets the document key.
        templItem?.let {
            sessionItem.add(targetIndex, pageItem)
            val folder = info.document?.documentDir ?: return
            DocumentPage.savePages(documentKey, folder, sessionItem)
            val ptocKeyList = ArrayList<String>()
            ptocKeyList.add(sessionItem[targetIndex].key)
            var findItem = CacheRegistry.findDocumentItem(documentKey)
            findItem?.document?.putAttachment(resultKey2, "", true)
            updateDocumentLinks(documentKey)
            saveTemplateInfo(
                this,
                doc.templateInfoPath,
                AttachmentInfo(it.key, resultKey2),
                "addPageToDocument"
            )
        }

        onComplete(documentKey)
    }

    fun copyNoteAssetsToStorage(context: Context) {
        val templatePath = StoragePaths.documentsPath

        val dir = File(templatePath)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        // A missing document list marks a first run: the untitled note and sample PDFs are created
        // and the layout defaults are set. Otherwise the saved document list and trash are loaded.
        if (!File(StoragePaths.documentsListPath).exists()) {
            basePath = createUntitledNote(context)

            // Sample files are imported in reverse order of the asset listing, and entries that
            // list children are skipped. With an empty or missing listing, five fixed sample names
            // are tried instead.
            val sampleList = context.assets.list("Sample PDF/")
            if (sampleList == null || sampleList.isEmpty()) {
                createDocumentFile(
                    context,
                    null,
                    null,
                    null,
                    "Sample PDF",
                    "Sample Thesis.pdf",
                    DocumentKind.type_pdf,
                    null,
                    null,
                    null
                )
                createDocumentFile(
                    context,
                    null,
                    null,
                    null,
                    "Sample PDF",
                    "Sample Space.pdf",
                    DocumentKind.type_pdf,
                    null,
                    null,
                    null
                )
                createDocumentFile(
                    context,
                    null,
                    null,
                    null,
                    "Sample PDF",
                    "Sample Receipe.pdf",
                    DocumentKind.type_pdf,
                    null,
                    null,
                    null
                )
                createDocumentFile(
                    context,
                    null,
                    null,
                    null,
                    "Sample PDF",
                    "Sample Journal.pdf",
                    DocumentKind.type_pdf,
                    null,
                    null,
                    null
                )
                createDocumentFile(
                    context,
                    null,
                    null,
                    null,
                    "Sample PDF",
                    "Sample Art Travel.pdf",
                    DocumentKind.type_pdf,
                    null,
                    null,
                    null
                )
            } else {
                // copy from assets
                val staticNames = if (sampleList.isEmpty()) emptyList() else sampleList.toList().reversed()
                for (fileName in staticNames) {
                    val nestedList = context.assets.list(fileName)
                    if (nestedList == null || nestedList.isEmpty()) {
                        createDocumentFile(
                            context,
                            null,
                            null,
                            null,
                            "Sample PDF",
                            fileName,
                            DocumentKind.type_pdf,
                            null,
                            null,
                            null
                        )
                    }
                }
            }

            // Large screen
            if (ViewMetrics.isLargeScreen) {
                ConfigManager.viewerSettings.applyLargeScreenDefaults()
            } else {
                // Phone screen
                ConfigManager.viewerSettings.setPanelVisible(false, false)
                ConfigManager.viewerSettings.setToolbarPinned(true, false)
                ConfigManager.viewerSettings.setGridVisible(false, false)
                ConfigManager.viewerSettings.setCompactMode(false)
            }
        } else {
            loadDocumentList(true)
            loadTrashList()
        }

        // Template assets, then user template assets, then both thumbnail sets are copied; entries
        // that list children are skipped. The template registries are set up between the copies,
        // in the order shown.
        val currentTemplatePath = "Template"
        val templateNameList = context.assets.list("${currentTemplatePath}/")
        templateNameList?.let {
            for (templateName in it) {
                val subTemplateList = context.assets.list(templateName)
                if (subTemplateList == null || subTemplateList.isEmpty()) {
                    FileStorage.helper.copyTemplateFromAssets(context, currentTemplatePath, templateName, null, null)
                }
            }
        }

        CacheRegistry.initTemplates()

        val userTemplatePath = StoragePaths.UserCustomPaths.userCustomTemplateDir
        val userTemplateList = context.assets.list("${userTemplatePath}/")
        userTemplateList?.let {
            for (templateName in it) {
                val subTemplateList = context.assets.list(templateName)
                if (subTemplateList == null || subTemplateList.isEmpty()) {
                    FileStorage.helper.copyTemplateFromAssets(context, userTemplatePath, templateName, null, null)
                }
            }
        }
        CacheRegistry.loadTemplateList()

        val currentTemplateThumbnailPath = "Template Thumbnail"
        val templateThumbnailList = context.assets.list("${currentTemplateThumbnailPath}/")
        templateThumbnailList?.let {
            for (templateName in it) {
                val subThumbnailList = context.assets.list(templateName)
                if (subThumbnailList == null || subThumbnailList.isEmpty()) {
                    FileStorage.helper.copyTemplateFromAssets(context, currentTemplateThumbnailPath, templateName, null, null)
                }
            }
        }

        val userTemplateThumbnailPath  = StoragePaths.UserCustomPaths.userCustomThumbnailDir
        val userTemplateThumbnailList = context.assets.list("${userTemplateThumbnailPath}/")
        userTemplateThumbnailList?.let {
            for (templateName in it) {
                val subThumbnailList = context.assets.list(templateName)
                if (subThumbnailList == null || subThumbnailList.isEmpty()) {
                    FileStorage.helper.copyTemplateFromAssets(context, userTemplateThumbnailPath, templateName, null, null)
                }
            }
        }

        // Sticker data is set up last.
        StickerProviderHolder().stickerAdapter.initialize(context)
    }

    /**
     * One page of a copy: attachmentKey is the source page's attachment file, templateKey the
     * template it came from (empty for ordinary pages), copyPage the source page and addNewPage
     * its copy, copyIndex the source position, and isTemplate whether the page is copied together
     * with its template file.
     */
    data class TemplateAttachmentCopyData(
        val attachmentKey: String,
        val templateKey: String,
        val copyPage: DocumentPage,
        val addNewPage: DocumentPage,
        val copyIndex: Int,
        val isTemplate: Boolean
    ) {
        // Read by processDocumentsRecursively: the page added to the target, the source page's
        // key, and whether the page is drawn on a template attachment that is copied as a file.
        val page: DocumentPage get() = addNewPage
        val pageKey: String get() = copyPage.key
        val hasPageAttachment: Boolean get() = isTemplate
    }

    /**
     * A run of consecutive pages drawn from one attachment file (key null for pages without one),
     * grouped by processPages into one import step.
     */
    class ExportSession(val key: String?) {
        val pages = ArrayList<ExportPageInfo>()

        /**
         * One exported page: its page key, the page index inside the attachment file, its frame,
         * and its rotation in degrees.
         */
        data class ExportPageInfo(
            val exportPageKey: String,
            val pageIndexInFile: Int,
            val frame: PageRect,
            val pageRotate: Float
        )
    }

    fun createDocumentFile(
        context: Context,
        password: String?,
        copyright: String?,
        documentPath: String?,
        assetTypeName: String,
        fileName: String,
        docType: DocumentKind,
        name: String?,
        coverItem: CoverItem?,
        listener: NoOpActionListener?
    ): String? {
        // The asset is copied into place first, and a failed copy gives null. The cover bitmap is
        // loaded only for a cover item that uses a cover, and the result is importDocument's new
        // item key.
        val copiedFilePath = FileStorage.helper.copyTemplateFromAssets(context, assetTypeName, fileName, null, null) ?: return null

        val loadedBitmap: Bitmap?
        if (coverItem == null || !coverItem.useCover) {
            loadedBitmap = null
        } else {
            loadedBitmap = DrawingResources.loadDrawableBitmap(context, coverItem.thumbnailRes)
        }

        val pwd = password ?: ""
        return importDocument(copiedFilePath, pwd, docType, name, documentPath, loadedBitmap, copyright, listener)
    }

    fun createUntitledNote(context: Context): String? {
        val untitledNoteName = context.resources.getString(R.string.untitled_note)
        val templateItem = TemplateDataController.getDefaultItem()
        // Uses the default template's file, or a fixed template file name when there is no
        // default, and puts the note in the folder DocumentsFragment currently shows.
        val templatePdfFileName = templateItem?.fileName ?: "StandardPortraitYellowCornell.pdf"

        val currentFileKey = DocumentsFragment.currentFileKey

        val newPath = createDocumentFile(
            context,
            null,
            null,
            currentFileKey,
            "Template",
            templatePdfFileName,
            DocumentKind.type_note,
            untitledNoteName,
            CoverDataController.getRecentItem(),
            null
        )

        if (newPath == null) {
            return null
        }

        // A created note is added to the viewer's recent documents.
        ConfigManager.viewerSettings.addRecentDocument(newPath)
        return newPath
    }

    fun createNoteFromTemplate(
        context: Context,
        parentId: String?,
        noteName: String,
        cover: CoverItem,
        template: TemplateItem
    ): String? {
        val templateFileName = template.fileName

        // The chosen cover and template are passed to the viewer settings before the note is
        // created.
        ConfigManager.viewerSettings.applyCover(cover)
        ConfigManager.viewerSettings.applyTemplate(templateFileName)

        if (template.isPlanner) {
            val docType = DocumentKind.type_planner
            val copyright = template.copyright

            // Planner templates are copied from their own asset folder and imported directly
            val pdfFile = DrawingResources.copyAssetToCache(context, "Planner/" + templateFileName, templateFileName)
            val pdfFilePath = pdfFile.getPath()

            val loadedBitmap: Bitmap?
            if (!cover.useCover) {
                loadedBitmap = null
            } else {
                loadedBitmap = DrawingResources.loadDrawableBitmap(context, cover.thumbnailRes)
            }

            val password = if (copyright != null) CryptoHelper.decryptStored(null, copyright) else ""

            val newPath = importDocument(
                pdfFilePath,
                password,
                docType,
                noteName,
                parentId,
                loadedBitmap,
                copyright,
                null
            ) ?: return null
            return newPath
        }

        template.copyright
        // Other templates are created as notes from their template asset folder.
        val assetsFolderName = TemplateDataProvider.getTemplateAssetDirName(template)
        val newPath = createDocumentFile(
            context,
            null,
            template.copyright,
            parentId,
            assetsFolderName,
            templateFileName,
            DocumentKind.type_note,
            noteName,
            cover,
            null
        ) ?: return null
        return newPath
    }

    fun resetItemSelection() {
        // Clears the favourite flag on every flagged item (top-level items and top-level folders'
        // favourites) and saves the list; the favourites manager is not called here.
        val allItems = this.collectFlaggedDocuments() as ArrayList<FileItem>
        for (item in allItems) {
            item.setFavorite(false)
        }
        saveDocumentList(false)
    }

    fun duplicateFileItem(srcItemKey: String, dstParentKey: String?): Boolean {
        // Copies a document as a new one: new keys for the document, attachments and pages; object
        // files and thumbnails copied per page; outlines and page bookmarks remapped. Returns
        // false when the source, its info or its page list is missing.
        var parentItem: FileItem? = null
        if (dstParentKey != null) {
            parentItem = this.findFileItem(dstParentKey, true)
        }

        val srcItem = this.findFileItem(srcItemKey, true) ?: return false

        val srcDocKey = srcItem.getDocument()?.getKey() ?: return false

        val srcRenteTro = this.getDocumentInfo(srcDocKey) ?: return false

        val srcDoc = srcRenteTro.document ?: return false
        val srcPageEntry = srcRenteTro.pages ?: return false

        // The name is made unique in the destination folder, or the top level.
        val opt_dst_name = this.makeUniqueName(srcItem.getName(), srcItem.isDocument(), parentItem)

        val dstType = DocumentKind.DocumentKindFactory.fromValue(srcDoc.type)
        val dstInfo = DocumentInfo(opt_dst_name, dstType, srcDoc.isUseCover())

        val srcDocDir = srcDoc.getDocumentDir()
        val dstDocDir = dstInfo.getDocumentDir()

        val dstAttachmentList = ArrayMap<String, String>()
        // Every registered attachment is copied, and so is any unregistered file in the attachment
        // folder, with an empty value.
        val copyEntries = srcDoc.getDecryptedAttachments().entries
        for ((key, value) in copyEntries) {
            val keyString = String(key.toCharArray())
            val valString = String((value ?: "").toCharArray())
            dstAttachmentList[keyString] = valString
        }

        // Files present in the attachment folder but not registered are copied too
        val attachmentDir = File(srcDoc.getAttachmentPdfDir())
        if (attachmentDir.exists()) {
            val files = attachmentDir.list()
            if (files != null) {
                for (fileName in files) {
                    if (!dstAttachmentList.containsKey(fileName)) {
                        dstAttachmentList[fileName] = ""
                    }
                }
            }
        }

        val attachmentRemapList = ArrayMap<String, String>()

        for ((fileName, containerFileName) in dstAttachmentList) {
            // The document's own file keeps the new document key, other attachments get new ids
            val containerUUID: String
            // The file named by the source document's key takes the new document's key; other
            // files get random upper-case UUIDs. Template entries that pointed at a file are
            // recorded again under its new name.
            if (fileName == srcDoc.getKey()) {
                containerUUID = dstInfo.getKey()
            } else {
                val uuid = UUID.randomUUID()
                containerUUID = uuid.toString().uppercase()
            }

            val srcPath = String.format("%s/%s", srcDoc.getAttachmentPdfDir(), fileName)
            val dstPath = String.format("%s/%s", dstInfo.getAttachmentPdfDir(), containerUUID)
            FileUtils.copyFile(srcPath, dstPath, "duplicateFileItem", true)

            dstInfo.putAttachment(containerUUID, containerFileName, true)
            attachmentRemapList[fileName] = containerUUID

            val pdfEntries = this.loadTemplateInfo(srcDoc.getTemplateInfoPath()).entries
            for (item in pdfEntries) {
                if (item.attachmentKey == fileName) {
                    saveTemplateInfo(
                        this,
                        dstInfo.getTemplateInfoPath(),
                        AttachmentInfo(item.key, containerUUID),
                        "duplicate"
                    )
                    break
                }
            }
        }

        val srcThumbPath = String.format("%s/%s", srcDocDir, "thumbnail")
        val dstThumbPath = String.format("%s/%s", dstDocDir, "thumbnail")
        FileUtils.copyFile(srcThumbPath, dstThumbPath, "duplicateFileItem", true)

        val dstItem = FileItem(dstInfo)
        val dstSession = PdfDocumentSession(dstItem, dstInfo)

        if (parentItem != null) {
            parentItem.addChild(dstItem)
        } else {
            CacheRegistry.documentList.add(dstItem)
        }

        val sourceToTargetPage = ArrayMap<String, String>()
        val dstPageEntry = mutableListOf<DocumentPage>()

        // Each page is rebuilt with a zero-origin frame of the same size. Pages on an attachment
        // point at the renamed file and keep their subtypes; the others become blank pages.
        for (srcPage in srcPageEntry) {
            val dstFrame = PageRect(0.0f, 0.0f, srcPage.frame.getWidth(), srcPage.frame.getHeight())
            var dstPage: DocumentPage?

            val index = srcPage.attachmentPage?.index
            val file = srcPage.attachmentPage?.file
            val containerUUID = attachmentRemapList[file]

            if (index != null && containerUUID != null) {
                val file = FileLocation(containerUUID, index)
                val types = srcPage.annotationSubtypes?.toSet()
                dstPage = DocumentPage(file, dstFrame, types)
            } else {
                dstPage = DocumentPage(dstFrame)
            }

            dstPageEntry.add(dstPage)
            sourceToTargetPage[srcPage.getKey()] = dstPage.getKey()
        }

        dstSession.pages = dstPageEntry

        val copyRecordList = mutableListOf<String>()

        // copyPage runs without updating references, so the copy starts with no reference links.
        for ((sourceUUID, targetUUID) in sourceToTargetPage) {
            this.copyPage(
                srcRenteTro,
                sourceUUID,
                dstSession,
                targetUUID,
                false,
                sourceToTargetPage,
                copyRecordList
            )
        }

        val srcOutline = srcRenteTro.outlines
        // Top-level outline links are mapped to the new page keys and children are copied through
        // copyItemTree; an outline that throws is dropped.
        val dstOutline = srcOutline?.mapNotNull { srcOutlineItem ->
            try {
                var link = srcOutlineItem.link

                val mapped = sourceToTargetPage[link]
                if (mapped != null) {
                    link = mapped
                }

                val actionType = srcOutlineItem.actionType ?: 0
                val dstOutlineItem = Outline(
                    name = srcOutlineItem.name,
                    pageKey = link,
                    actionType = actionType,
                    pageNumber = srcOutlineItem.pageNumber
                )

                copyItemTree(srcOutlineItem.children, dstOutlineItem, sourceToTargetPage)
                dstOutlineItem
            } catch (e: Exception) {
                null
            }
        }

        if (dstOutline != null) {
            Outline.OutlineUtil.writeOutlines(dstInfo.getKey(), dstInfo.getOutlinesDir(), dstOutline.toMutableList())
        }

        val srcBookmarkEntry = srcRenteTro.namedDests
        if (srcBookmarkEntry != null) {
            val dstBookmarkEntry = mutableListOf<Bookmark>()
            // Only bookmarks whose page was copied are kept, each as a page bookmark under its old
            // name.
            for (srcBookmark in srcBookmarkEntry) {
                val pageKey = srcBookmark.getPageKey() ?: continue
                val mappedPageId = sourceToTargetPage[pageKey] ?: continue
                dstBookmarkEntry.add(Bookmark(srcBookmark.getName(), Bookmark.BookmarkType.type_page, mappedPageId))
            }

            if (!dstBookmarkEntry.isEmpty()) {
                val dstBookmarkPath = dstInfo.getBookmarkDir()
                val gsonBuilder = GsonBuilder()
                gsonBuilder.excludeFieldsWithoutExposeAnnotation()
                val builder = gsonBuilder.create()

                try {
                    val writer = FileStorage.helper.createWriter(dstBookmarkPath)
                    builder.toJson(dstBookmarkEntry, writer)
                    writer.flush()
                    writer.close()
                } catch (e: Exception) {
                }
            }
        }

        DocumentPage.PageStore.savePages(dstInfo.getKey(), dstDocDir, dstPageEntry)

        val srcCopyright = srcDoc.copyright
        if (srcCopyright != null) {
            dstInfo.applyCopyright(srcCopyright)
        }

        // A document with no current page opens on its last page.
        if (dstInfo.currentPage == null) {
            val lastPage = dstPageEntry.lastOrNull()
            dstInfo.currentPage = lastPage?.key
        }

        dstInfo.saveInfo(dstInfo.infoFilePath, false)
        saveDocumentList(false)

        return true
    }

    // Joined from the BaseShape piece (page export, page-copy mapping, file rename).

    /** [processPages] for the pages under [pageKeys]; keys the session doesn't hold are skipped. */
    @JvmName("processPagesByKey")
    fun processPages(session: PdfDocumentSession, pageKeys: ArrayList<String>, isFlattened: Boolean, callback: PdfProcessingHost.PdfDocumentCallback) =
        processPages(session, ArrayList(pageKeys.mapNotNull { session.getPageByKey(it) }), isFlattened, callback)

    fun processPages(
        documentSession: PdfDocumentSession,
        pages: ArrayList<DocumentPage>,
        isFlattened: Boolean,
        callback: PdfProcessingHost.PdfDocumentCallback
    ) {
        // Groups pages into export sessions, turns them into one processor configuration, and runs
        // the processor. The callback gets the processor before processing starts, and the
        // delegate reports the result.
        val delegate = PdfProcessingHost(callback)
        val exportSessionArray = ArrayList<ExportSession>()

        // Consecutive pages of the same attachment file form one session;
        // a page index that repeats within a file starts a new session.
        var exportSession: ExportSession? = null
        for (item in pages) {
            val key = item.getKey()
            var currentKey: String? = null

            val attachmentPage = item.attachmentPage
            if (attachmentPage != null) {
                currentKey = attachmentPage.file
            }
            var pageIndex = 0
            val attachmentPage1 = item.attachmentPage
            if (attachmentPage1 != null) {
                pageIndex = attachmentPage1.index
            }
            val frame = PageRect(item.frame)
            val rotation = item.rotation

            if (exportSession == null) {
                exportSession = ExportSession(currentKey)
                exportSession.pages.add(ExportSession.ExportPageInfo(key, pageIndex, frame, rotation))
                continue
            }
            // Example: pages on (A,0), (A,1), (A,0), none, (B,2) give sessions A[0,1], A[0], none,
            // B[2], since the repeated index 0 starts a new A session. Consecutive pages with no
            // attachment share one session.
            if (exportSession?.key == currentKey) {
                val pages = exportSession?.pages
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
        exportSession?.let { exportSessionArray.add(it) }
        val processConfiguration = PdfProcessorConfiguration(null)
        val floatArray = ArrayList<Float>()
        var index = 0
        var pages: ArrayList<ExportSession.ExportPageInfo>
        try {
            for (item in exportSessionArray) {
                val key: String? = item.key
                pages = item.pages
                // A page with no attachment, or flattened output without the PDF background (the
                // export panel's switch), is rebuilt as a new page from its frame and rotation
                // rather than imported from the source file.
                if ((isFlattened && !AppSettings.extraSettings.isPdfBackgroundIncluded()) || key == null) {
                    // New pages are built from their frame and rotation through PageConfigurer;
                    // index counts output pages so each step knows where it starts.
                    for (item2 in pages) {
                        processConfiguration.addNewPage(index, PdfNewPageConfiguration(
                            PageConfigurer(item2)))
                        index += 1
                    }
                    continue
                }
                // Attachments are loaded for the whole session when this file is not loaded yet; a
                // file that still can't be found skips its pages.
                if (!FileHelper.hasAttachment(key)) {
                    FileHelper.loadAttachments(documentSession)
                }
                val attachment = FileHelper.getAttachment(key) ?: continue
                val document = attachment.document ?: continue
                val arrayList2 = ArrayList<Int>()
                for (exportPageInfo in pages) {
                    // Rotations are recorded only for imported pages, in output order.
                    floatArray.add(exportPageInfo.pageRotate)
                    arrayList2.add(exportPageInfo.pageIndexInFile)
                }
                processConfiguration.importPageList(index, document, arrayList2)
                index += arrayList2.size
            }
            for (x in floatArray.indices) {
                val value = floatArray[x]
                // Only exactly 90, 180 and 270 map to those rotations; any other value, such as
                // 45, gives no rotation.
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
            val pdfProcessor = PdfProcessor(processConfiguration)
            pdfProcessor.delegate = delegate
            callback.onProcessorReady(pdfProcessor)
            // Exceptions anywhere above are caught here and do not reach the callback.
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
        // Copies one page's objects and thumbnails and, optionally, its reference links; then
        // inserts newPages into pages and saves the target's page list.
        val srcPageKey = copySource.copyPage.getKey()
        val dstPageKey = copySource.addNewPage.getKey()
        srcDocItem.document?.getDocumentDir()?.let { sourceDocDir ->
            dstDocItem.document?.getDocumentDir()?.let { targetDocDir ->
                dstDocItem.document?.let { targetDocInfo ->
                    srcDocItem.document?.let { sourceDocInfo ->
                        copyPageAnnotations(sourceDocDir, srcPageKey, targetDocInfo.getKey(), targetDocDir, dstPageKey, pageKeyMappings, referenceKeyMap, null)
                        // srcPageKeys collects every source page copied so far in this run. The
                        // link step below treats a link as copyable only when both of its pages
                        // are in it.
                        if (!srcPageKeys.contains(srcPageKey)) {
                            srcPageKeys.add(srcPageKey)
                        }
                        CacheThumbCopier.copyPageThumbnails(sourceDocInfo.getKey(), srcPageKey, targetDocInfo.getKey(), dstPageKey)
                        // Link handling runs only when both isFlattened and isTemplate are set.
                        if (isFlattened && isTemplate) {
                            // Copy the links between copied pages; links whose other end is not copied are removed.
                            val docKey = targetDocInfo.getKey()
                            val mappingRef = ArrayMap<String, String>()
                            val affectedFiles1 = ArrayList<String>()
                            val refsToRemove = ArrayList<ReferenceLink>()
                            var found = false
                            var lastSrcRefPageKey: String? = null
                            var destNoteKey: String? = null
                            var noteKey: String? = null
                            val highlightRefList = srcDocItem.highlightRefs
                            if (highlightRefList != null) {
                                for (ref in highlightRefList) {
                                    val srcRefPageKey = ref.getSource().pageKey
                                    if (srcRefPageKey != null) {
                                        // For a highlight starting on a copied page: if its note
                                        // page was not copied, the highlight and its matching note
                                        // reference are queued for removal. Otherwise a duplicate
                                        // with a new key is moved to the mapped page and, when the
                                        // annotations were copied, pointed at their new keys.
                                        if (srcPageKeys.contains(srcRefPageKey)) {
                                            noteKey = ref.target.getPageKey()
                                            if (!srcPageKeys.contains(noteKey)) {
                                                val noteRefList = srcDocItem.noteRefs
                                                if (noteRefList != null) {
                                                    for (noteRef in noteRefList) {
                                                        val noteRefPageKey = noteRef.target.getPageKey()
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
                                                    srcHighlightRefKey2.resetKey()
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
                                        lastSrcRefPageKey = srcRefPageKey
                                    }
                                }
                            }
                            // The note references pointing at the last note page are then
                            // duplicated the same way, or queued for removal with their highlight
                            // when the highlight's page was not copied.
                            if (destNoteKey != null && lastSrcRefPageKey != null) {
                                var noteRefKey: String? = null
                                val noteRefList = srcDocItem.noteRefs
                                if (noteRefList != null) {
                                    for (ref in noteRefList) {
                                        val srcDestPageKey = ref.target.getPageKey()
                                        if (noteKey == srcDestPageKey) {
                                            if (!srcPageKeys.contains(lastSrcRefPageKey)) {
                                                val highlightRefList2 = srcDocItem.highlightRefs
                                                if (highlightRefList2 != null) {
                                                    for (highlightRef in highlightRefList2) {
                                                        val highlightPageKey = highlightRef.getSource().pageKey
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
                                            val srcHighlightRefKey = ref.target.getAnnotationKey()
                                            val mappedPageKey = pageKeyMappings[noteKey]
                                            if (mappedPageKey != null) {
                                                noteRefKey = mappedPageKey
                                                val srcHighlight = ref.duplicate()
                                                if (srcHighlightRefKey != null && referenceKeyMap.containsKey(srcHighlightRefKey)) {
                                                    srcHighlight.getSource().setPage(docKey, destNoteKey)
                                                    val targetRef = referenceKeyMap.getOrDefault(srcHighlightRefKey, srcHighlightRefKey)
                                                    srcHighlight.getTarget().setAnnotation(docKey, mappedPageKey, targetRef)
                                                }
                                                srcHighlight.resetKey()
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
                                // When any link was copied, the target info is saved, and each
                                // linked document swaps the old reference keys for the new ones
                                // and is reported in needUpdateDocList. Thumbnails of the last
                                // highlight and note pages are copied too.
                                if (found) {
                                    targetDocInfo.save(targetDocInfo.filePath, false)
                                    affectedFiles1.forEach { fileKey ->
                                        val docItem = findDocument(fileKey)
                                        if (docItem != null) {
                                            val d1 = DocumentInfo.DocumentInfoLoader.load(docItem.documentFilePath)
                                            if (d1 != null && d1.referenceKeys != null) {
                                                var bRemoved = false
                                                val affectedFiles2 = ArrayList<String>()
                                                val affectedFiles3 = ArrayList<String>()
                                                d1.referenceKeys?.let { addedFiles ->
                                                    for (affectedFile in addedFiles) {
                                                        if (mappingRef.containsKey(affectedFile)) {
                                                            bRemoved = true
                                                            affectedFiles2.add(affectedFile)
                                                            affectedFiles3.add(mappingRef[affectedFile] ?: affectedFile)
                                                        }
                                                    }
                                                    if (bRemoved) {
                                                        d1.referenceKeys?.removeAll(affectedFiles2)
                                                        d1.referenceKeys?.addAll(affectedFiles3)
                                                        needUpdateDocList.add(String(d1.getKey().toCharArray()))
                                                        d1.save(d1.filePath, false)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (noteRefKey != null && noteKey != null) {
                                        CacheThumbCopier.copyPageThumbnails(sourceDocInfo.getKey(), lastSrcRefPageKey, docKey, destNoteKey)
                                        CacheThumbCopier.copyPageThumbnails(sourceDocInfo.getKey(), noteKey, docKey, noteRefKey)
                                    }
                                }
                                // Queued references are removed from the source session and
                                // detached, and the target info is saved after each one.
                                refsToRemove.forEach {
                                    srcDocItem.removeRef(it)
                                    it.detach()
                                    targetDocInfo.save(targetDocInfo.filePath, false)
                                }
                            }
                        }
                    }

                }
            }
        }

        // Same insertion rule as appendDocumentPages: an index inside the list inserts there,
        // anything else appends.
        if (insertIndex >= 0 && insertIndex < pages.size) {
            pages.addAll(insertIndex, newPages)
        } else {
            pages.addAll(newPages)
        }
        dstDocItem.document?.let { document ->
            document.getKey()?.let { documentKey ->
                dstDocItem.document?.getDocumentDir()?.let { targetDocumentDir ->
                    DocumentPage.PageStore.savePages(documentKey, targetDocumentDir, pages)
                    // Only template calls refresh the target's links and report its key.
                    if (isTemplate) {
                        updateDocumentLinks(targetFileKey)
                        needUpdateDocList.add(targetFileKey)
                    }
                    // True once the list is saved; false when the target has no info, key or
                    // folder.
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
                    if (pageKeys.contains(item.getKey()))
                        slicedList.add(item)
                }
            }
            if (slicedList.isNotEmpty()) {
                processPages(documentSession, slicedList, isFlattened, callback)
                return
            }
        }
        callback.onError(PdfProcessingHost.PdfErrorCode.OTHERS)
    }

    /**
     * True when [pageKey] is the first page of the document, the page its thumbnail is made from,
     * so a saved change to it calls for a new document thumbnail.
     */
    fun refreshThumbnailIfCover(documentKey: String, pageKey: String?): Boolean {
        // The page list comes from the registry's note list; a document without one gives false.
        val pages = CacheRegistry.getNoteList(documentKey) ?: return false
        return pageKey != null && pages.firstOrNull()?.key == pageKey
    }

    /**
     * Reloads a document whose pages were rewritten on disk (a template change): the cached
     * session and page list are dropped and the thumbnail is made again from the new first page.
     */
    fun refreshDocument(documentKey: String) {
        CacheRegistry.closeDocument(documentKey)
        generateCoverThumbnail(documentKey)
    }

    fun makeDeviceFileName(context: Context, fileName: String): String {
        var fileName = fileName
        // Appends "_" and the account name unless the name is empty. Example: "Notes" with account
        // name "tablet" gives "Notes_tablet".
        val deviceName = AccountNameResolver.getAccountName(context)
        if (deviceName == "") {
            return fileName
        }
        fileName = fileName + "_" + deviceName
        return fileName
    }

    fun renameFile(editFileKey: String, name: String) {
        // The same name does nothing. Otherwise a unique name is chosen among siblings of the same
        // kind under the item's parent, the modified date is updated and the list is saved.
        findFileItem(editFileKey, true)?.let { fileItem ->
            if (fileItem.getName() == name)
                return
            // Loaded if not yet; the loaded info is kept, as callers (the note editor's done) go on
            // changing it after the rename.
            fileItem.getDocument()
            val isDocument = fileItem.isDocument()
            val fileItemObject = fileItem.getParentReference()?.get()
            val fileItem2 = fileItemObject as? FileItem
            val newFileName = makeUniqueName(name, isDocument, fileItem2)
            fileItem.rename(newFileName, true)
            fileItem.updateModifiedDate()
            saveDocumentList(false)
        }
    }


    // Callers' names for the members above: joined here so each caller reaches the one implementation.

    /** Page count a note or planner may reach in the free version, where the restriction flag is set. */
    val maxPageCount: Int get() = LARGE_LIMIT

    /**
     * Same value as maxPageCount.
     */
    val pageLimit: Int get() = maxPageCount

    /** Folder count the free version may reach. */
    val maxFolderCount: Int get() = MAX_CACHE_SIZE

    /** The recent-documents list, newest first. */
    val cacheManager: FileCacheManager get() = loadExecutor

    val fileCacheManager: FileCacheManager get() = loadExecutor

    /** The favourites list. */
    val favoriteStore: FavoriteListManager get() = documentStore

    val favoriteListManager: FavoriteListManager get() = documentStore

    /** Top-level items of the library, as stored. */
    val fileItems: MutableList<FileItem> get() = CacheRegistry.documentList

    fun getDocumentList(): MutableList<FileItem> = CacheRegistry.documentList

    /** Items in the trash, in the order last built by [rebuildTrashList]. */
    val trashItems: MutableList<ItemWithParents> get() = documentItems

    /**
     * Rebuilds, and so re-sorts, the trash on every call.
     */
    fun getTrashItemList(): List<ItemWithParents> = rebuildTrashList()

    /**
     * Whether [item] may be selected in a file list: only an item that is still in the library
     * and in a usable state; one being removed, broken or still downloading is not.
     */
    fun isSelectable(item: FileItem): Boolean =
        item.state == ItemState.valid && findFileItem(item.getKey(), true) != null

    fun canSelect(item: FileItem): Boolean = isSelectable(item)

    /**
     * The favourites screen's "remove all": every favourite loses its flag and leaves the list;
     * the library list and the favourites file are saved and the list's listener told.
     */
    fun reload() {
        // Iterates over a copy because removeItem changes the favourites list during the loop.
        for (item in ArrayList(documentStore.items)) {
            findFileItem(item.getKey(), true)?.setFavorite(false)
            documentStore.removeItem(item.getKey())
        }
        documentStore.save(false)
        saveDocumentList(false)
        documentStore.listener?.onChanged()
    }

    /** Suffix of an attachment's PDF file in the document's cache folder (see [importImagePage]). */
    val attachmentFileSuffix: String get() = tempPdfSuffix

    /**
     * Same suffix as attachmentFileSuffix; both throw if tempPdfSuffix was never assigned.
     */
    val fileExtension: String get() = tempPdfSuffix

    /** Inserts a blank page at [insertAt]; the new page's key, or null when none was added. */
    fun updatePage(insertAt: Int, context: Context, documentKey: String): String? = insertBlankPage(insertAt, context, documentKey)

    /**
     * Second half of a page copy into another document, run once the copied PDF pages are saved:
     * see [appendDocumentPages]. [targetPages] is the target session's live page list.
     */
    fun saveDocumentSync(
        sourceSession: PdfDocumentSession,
        targetSession: PdfDocumentSession,
        targetDocKey: String,
        copiedPages: List<DocumentPage>,
        targetPages: List<DocumentPage>,
        pageKeyMap: Map<String, String>,
        insertIndex: Int,
        isSameDocument: Boolean,
        processedKeys: MutableList<String>,
        progressListener: (Int) -> Unit
    ): Boolean = appendDocumentPages(
        sourceSession, targetSession, targetDocKey, copiedPages, targetPages as MutableList<DocumentPage>,
        pageKeyMap, insertIndex, isSameDocument, processedKeys, progressListener
    )

    /** Makes a folder under [parentKey] (top level for null) and returns its key. */
    fun createFolder(parentKey: String?, colorIndex: Int, name: String, key: String?, needBackup: Boolean): String =
        createFileItem(parentKey, colorIndex, name, key, needBackup)

    fun addFolder(parentKey: String?, colorIndex: Int, name: String, key: String?, needBackup: Boolean): String =
        createFileItem(parentKey, colorIndex, name, key, needBackup)

    fun updateFolder(colorIndex: Int, folderKey: String, name: String) = renameFileItem(colorIndex, folderKey, name)

    /** First note or planner of the library: what opens when the open document goes away. */
    fun getPrimaryFallbackItem(): FileItem? = findDefaultItem()

    /** First document of any kind, when the library holds no note. */
    fun getSecondaryFallbackItem(): FileItem? = findRootItem()

    fun findDefaultFileItem(): FileItem? = findDefaultItem()

    /** The document open in the editor's first tab. */
    fun getCurrentDocumentInfo(): FileItem? = getMainDocumentItem()

    fun getDefaultDocumentInfo(): FileItem? = findDefaultItem()

    fun isPdf(item: FileItem): Boolean = item.isPdf()

    fun findPdfDocument(documentKey: String): PdfDocumentSession? = getDocumentByKey(documentKey)

    /** Writes the document's info file and the document list after its settings changed. */
    fun saveDocumentChanges(documentKey: String) {
        // Writes the info file with its second argument true, where most saves in this object pass
        // false.
        val document = findDocument(documentKey)?.getDocument() ?: return
        document.saveInfo(document.getInfoFilePath(), true)
        saveDocumentList(false)
    }

    fun getPdfSession(documentKey: String): PdfDocumentSession? = getDocumentByKey(documentKey)

    fun getSession(documentKey: String): PdfDocumentSession? = getDocumentByKey(documentKey)

    fun obtainSession(documentKey: String): PdfDocumentSession? = getDocumentByKey(documentKey)

    fun openSession(documentKey: String): PdfDocumentSession? = getDocumentByKey(documentKey)

    fun findDocumentSession(documentKey: String): PdfDocumentSession? = getDocumentByKey(documentKey)

    fun getFileItem(fileItemKey: String, withChildren: Boolean): FileItem? = findFileItem(fileItemKey, withChildren)

    fun getFileItemByFileKey(fileItemKey: String, withChildren: Boolean): FileItem? = findFileItem(fileItemKey, withChildren)

    fun findDocument(fileItemKey: String, withChildren: Boolean): FileItem? = findFileItem(fileItemKey, withChildren)

    fun findItem(fileItemKey: String, withChildren: Boolean): FileItem? = findFileItem(fileItemKey, withChildren)

    fun getItem(fileItemKey: String, withChildren: Boolean): FileItem? = findFileItem(fileItemKey, withChildren)

    fun findDirectory(fileItemKey: String, withChildren: Boolean): FileItem? = findFileItem(fileItemKey, withChildren)

    /** Children of [folder], or the top level for null, sorted as the documents view sorts. */
    fun getChildItems(folder: FileItem?): ArrayList<FileItem> = getFragmentDocuments(folder)

    /**
     * The JVM name is changed because the favoriteItems property already compiles to a
     * getFavoriteItems method.
     */
    @JvmName("favoriteItemList")
    fun getFavoriteItems(): ArrayList<FileItem> = collectFlaggedDocuments()

    fun getFavorites(): ArrayList<FileItem> = collectFlaggedDocuments()

    val favoriteItems: ArrayList<FileItem> get() = collectFlaggedDocuments()

    /** Recently opened items, newest first; keys whose item is gone are skipped. */
    fun getRecentItems(): ArrayList<FileItem> =
        loadExecutor.getRecentKeys().mapNotNullTo(ArrayList()) { findFileItem(it, true) }

    /** Writes the document list, where favourite flags and names are kept. */
    fun saveState(isMerge: Boolean) = saveDocumentList(isMerge)

    fun folderCount(): Int = countAllFolders()

    /** The document's title (its item name), "" for an unknown key. */
    fun getDocumentTitle(documentKey: String): String = getDocumentPath(documentKey)

    fun toDisplayTitle(documentKey: String): String = getDocumentPath(documentKey)

    /** Takes an item out of the trash back into the library (the trash menu's restore). */
    fun removeFromTrash(fileItemKey: String) = removeFileItem(fileItemKey)

    /**
     * Deletes the item's files for good, unlike removeFromTrash, which puts the item back.
     */
    fun deletePermanently(fileItemKey: String) = removeTrashItem(fileItemKey)

    fun renameItem(fileItemKey: String, name: String) = renameFile(fileItemKey, name)

    /** The open document whose outlines are kept with it (its session). */
    fun getOutlineStore(documentKey: String): PdfDocumentSession? = findDocumentSession(documentKey)

    /** The note made at first run ([basePath]); the popup note falls back to it. */
    val defaultSampleNoteKey: String? get() = basePath

    /** Makes a new untitled note to stand as the sample note and keeps its key; null when that fails. */
    fun createDefaultSampleNoteKey(context: Context): String? = createUntitledNote(context)?.also { basePath = it }

    /** The files navigator's delete: the items under [fileItemKeys] go to the trash, or away when [deleteDirectly]. */
    fun deleteItems(fileItemKeys: List<String>, deleteDirectly: Boolean) = removeFileItems(fileItemKeys, deleteDirectly)

    /** The files navigator's move: the items go into [targetFolderKey] (the top level when null). */
    fun moveItems(targetFolderKey: String?, fileItemKeys: List<String>) = detachFileItems(targetFolderKey, fileItemKeys)

    /** [insertTemplatePage] as the page grid calls it; [onComplete] gets the new page's key. */
    fun importTemplate(templatePath: String, documentKey: String, selectTemplateName: String, insertIndex: Int, onComplete: (String) -> Unit) =
        insertTemplatePage(templatePath, documentKey, selectTemplateName, insertIndex) { key -> if (key != null) onComplete(key) }

    /** Moves dragged pages to [targetIndex]; keys of documents whose links changed go to [needUpdateDocKeys]. */
    fun movePages(draggingInfo: PdfPageMovingInfo, targetIndex: Int, needUpdateDocKeys: ArrayList<String>) =
        moveDraggedItems(draggingInfo, targetIndex, needUpdateDocKeys)

    /** Copies pages into another document at [atPosition]; the caller removes them from the source. */
    fun moveDocumentPages(
        context: Context,
        srcDocumentKey: String,
        pageKeys: List<String>,
        dstDocumentKey: String,
        atPosition: Int,
        replacePageSelection: Boolean,
        needUpdateDocList: ArrayList<String>,
        callback: ScrollListener
    ) = copyPages(context, srcDocumentKey, pageKeys, dstDocumentKey, atPosition, replacePageSelection, needUpdateDocList, callback)

    /** Copies the pages after the last selected one in the same document. */
    fun duplicatePages(context: Context, documentKey: String, pageKeys: List<String>, needUpdateDocList: ArrayList<String>, callback: ScrollListener) =
        copyPagesToDocument(context, documentKey, pageKeys, needUpdateDocList, callback)

    fun removePages(documentKey: String, pageKeys: List<String>, needUpdateDocList: ArrayList<String>, inBackground: Boolean): Boolean =
        removePagesFromDocument(documentKey, pageKeys, needUpdateDocList, inBackground)

    /**
     * Whether the item [fileItemKey] can be opened (see [checkFileItemValid]); second is a message
     * to show when it can't, or null for the generic one.
     */
    fun tryOpen(fileItemKey: String): Pair<Boolean, String?> =
        checkFileItemValid(fileItemKey).let { Pair(it.first, it.second as? String) }

}
