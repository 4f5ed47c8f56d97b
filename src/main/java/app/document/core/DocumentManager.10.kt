package app.document.core

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import app.cloudsync.WritingHost
import app.control.FileUtils
import app.control.SessionHelper
import app.control.ViewMetrics
import app.document.annotation.AnnotationSubtypeList
import app.document.info.AttachmentInfo
import app.document.info.PageEntryList
import app.drawing.model.DocumentKind
import app.drawing.model.ItemState
import app.drawing.model.StoragePaths
import app.drawing2.FileLocation
import app.drawing2.PageRect
import app.fileitem.FileItem
import app.fileitem.ItemListWrapper
import app.fileitem.ItemWithParents
import app.mainui.FragmentType
import app.pdf.session.CacheRegistry
import app.settings.ConfigManager
import app.sticker.StickerProviderHolder
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.util.Size
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexciljsonmodel.jsonmodel.document.TemplateInfoTypeAdapterForSerialize
import com.belvirix.flexciljsonmodel.jsonmodel.fileitem.JBelvirixDocumentListAdapter
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import com.google.gson.GsonBuilder
import geometry.FileStorage
import geometry.HashUtils
import java.io.File
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Process-wide document state. documentItems and documentStore are lateinit, so every method that
 * touches them must run after both are assigned.
 */
object DocumentManager {
    lateinit var documentItems : MutableList<ItemWithParents>
    lateinit var documentStore : FavoriteListManager
    var basePath : String? = null
    interface ProgressCallback {
        fun onBegin()
        fun onPage(page: Int)
        fun onEnd()
    }
    interface ProcessingListener {
        fun onStart()
        fun onProgress(done: Int, total: Int)
        fun onEnd()
        fun isCancelled(): Boolean
        fun onComplete(docKey: String)
    }
    fun findDocument(docKey: String): FileItem? {
        return CacheRegistry.findDocumentItem(docKey)
    }

    fun findTrashDocument(documentKey: String): FileItem? {
        // Searches documentItems, not the live document tree. The first entry whose subtree holds
        // the key wins.
        for (trashItem in documentItems) {
            val found = trashItem.item.findDocument(documentKey)
            if (found != null) {
                return found
            }
        }
        return null
    }

    /**
     * Depth-first walk that appends documents in tree order. Directories are only descended into,
     * and items that are neither documents nor directories are skipped.
     */
    fun collectDocuments(list:ArrayList<FileItem>, items: List<FileItem>) {
        for (item in items) {
            if (item.isDocument) {
                list.add(item)
            } else if (item.isDirectory) {
                collectDocuments(list, item.children)
            }
        }
    }

    fun getAllDocuments() : ArrayList<FileItem> {
        val list = ArrayList<FileItem>()
        collectDocuments(list, CacheRegistry.documentList)
        return list
    }


    fun loadDocumentList(flag: Boolean) {
        // Both lists are cleared before reading. A missing, empty or unparsable list file
        // therefore leaves them empty rather than stale.
        CacheRegistry.documentList.clear()
        documentItems.clear()
        // Load document list
        val listPath: String = StoragePaths.getDocumentsListPath()
        val docFile = File(listPath)
        try {
             if (docFile.exists())
            {
                val strLoad = FileStorage.helper.openReader(listPath).use { it.readText() }
                if (strLoad.isNotEmpty()) {
                    val builder = GsonBuilder()
                    builder.registerTypeAdapter(
                        ItemListWrapper::class.java,
                        JBelvirixDocumentListAdapter()
                    )
                    val gson = builder.create()
                    val cwr = gson.fromJson(strLoad, ItemListWrapper::class.java)
                    if (cwr.itemList.isNotEmpty())  CacheRegistry.documentList.addAll(cwr.itemList)
                }
            }
        } catch (e: Exception) {
            // Parse errors are only printed. The method still returns normally, and the favorites
            // reload below still runs.
            e.printStackTrace()
        }
        // When flag is set, favorites are rebuilt from the list that was just loaded.
        if (flag) {
            documentStore.reloadFromDocuments()
        }
    }

    fun saveDocumentList(isMerge: Boolean) {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(ItemListWrapper::class.java, JBelvirixDocumentListAdapter())
        val gson = builder.create()
        try {
            val listPath = StoragePaths.getDocumentsListPath()
            val writer = StringWriter()
            gson.toJson(ItemListWrapper(CacheRegistry.documentList), writer)
            writer.flush()
            writer.close()
            val json = writer.toString()
            if (json.isNotEmpty()) {
                // write a backup copy first; the list itself is only overwritten once the backup exists
                val backupPath = String.format("%s_back", listPath)
                val backupWriter = FileStorage.helper.openWriter(backupPath)
                backupWriter.write(json)
                backupWriter.flush()
                backupWriter.close()
                val backupFile = File(backupPath)
                // The list file is overwritten only when a non-empty backup is on disk. If the
                // backup write throws, the current list stays untouched.
                if (backupFile.exists() && backupFile.length() > 0L) {
                    val previousModified = FileStorage.helper.getLastModified(listPath)
                    val listWriter = FileStorage.helper.openWriter(listPath)
                    listWriter.write(json)
                    listWriter.flush()
                    listWriter.close()
                    // A normal save tells the current activity, on the main thread, that data
                    // changed. A merge save skips that notification and instead puts back the list
                    // file's earlier modification time.
                    if (!isMerge) {
                        CoroutineScope(Dispatchers.Main).launch {
                            (SessionHelper.currentActivity as? WritingHost)?.onDataChanged("saveDocList", false, null)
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

    fun sortFileItems(items: List<FileItem>, fragmentType: FragmentType): ArrayList<FileItem> {

        val list = ArrayList<FileItem>()
        list.clear()

        // Sort By Folder Option
        val temp = ArrayList<FileItem>()
        val folder = ArrayList<FileItem>()
        temp.addAll(items)
        if (fragmentType == FragmentType.FRAGMENT_FAVORITES) {
            temp.addAll(FavoriteListManager.loadFromDocumentsuments())
            folder.addAll(FavoriteListManager.loadFromCollections())
        }

        val reverse = ConfigManager.preferenceStorage.invertSortOrder
        val isAsc = ConfigManager.preferenceStorage.ascendingSortOrder
        // Directories are pulled ahead of files only when the ascending option is on.
        val hierachical = isAsc
        when(ConfigManager.preferenceStorage.sortOption) {
            DocumentSortOrder.SortByName.value -> { // compare name
                    list.addAll(
                        temp.sortedWith(
                            compareBy({ if (it.hidden) 0 else 1 }, { if (hierachical && it.isDirectory) 0 else 1 }, { if (reverse) it.name.lowercase() else it.name.uppercase() })
                        )
                    )
            }
            DocumentSortOrder.SortByDate.value -> { // compare date
                list.addAll(
                    temp.sortedWith(
                        compareBy({ if (it.hidden) 0 else 1 }, { if (hierachical && it.isDirectory) 0 else 1 }, { if (reverse) it.dateModified else -it.dateModified })
                    )
                )
            }
        }
        // Sort By Type Option
        val temp1 = ArrayList<FileItem>()
        temp1.addAll(list)
        // Rebuilds the list in groups: directories, bookmarked folders, PDFs, notes, images, then
        // optional audio and trash. An item matching none of these filters is dropped, and one
        // matching several is added once per match.
        if (ConfigManager.preferenceStorage.sortByType) {
            list.clear()

            list.addAll(
                temp1.filter { it.isDirectory }
                    .sortedWith(
                        compareBy({ if (it.hidden) 0 else 1 }, { if (reverse) it.name.lowercase() else it.name.uppercase() })
                    )
            )
            list.addAll(temp1.filter { it.isBookmarkedFolder })
            list.addAll(temp1.filter { it.isPdf })
            list.addAll(temp1.filter { it.isNote })
            list.addAll(temp1.filter { it.isImportedImage })
            if (ConfigManager.preferenceStorage.showAudioFile) {
                list.addAll(temp1.filter { it.isAudio })
            }
            if (ConfigManager.preferenceStorage.showTrash) {
                list.addAll(temp1.filter { it.isTrash })
            }
        }
        // Include Hidden File Option

        if (!ConfigManager.preferenceStorage.includeHiddenFiles) {
            // In these fragments hidden items are moved to the end. Everywhere else they are
            // removed.
            if (fragmentType == FragmentType.FRAGMENT_SOLO || fragmentType == FragmentType.FRAGMENT_NOTE || fragmentType == FragmentType.FRAGMENT_COLLECT || fragmentType == FragmentType.FRAGMENT_TAGS) {
                 let {
                    val hiddenList  = list.filter { it.hidden }
                    list.removeAll(hiddenList)
                    list.addAll(hiddenList)

                }
            } else {
                val hiddenList = list.filter { it.hidden }
                list.removeAll(hiddenList)
            }
        }


        // order option
        if  (ConfigManager.preferenceStorage.groupByOption == DocumentGroupOrder.GroupByNone.value) {

            // Prepends folder to the list. Only FRAGMENT_FAVORITES fills folder, with its
            // collections; for the other two fragments folder is empty here.
            if ((fragmentType == FragmentType.FRAGMENT_FAVORITES  && ConfigManager.preferenceStorage.keepStickyFavorite) ||
                (fragmentType == FragmentType.FRAGMENT_SOLO && ConfigManager.preferenceStorage.keepStickyCollection) ||
                (fragmentType == FragmentType.FRAGMENT_NOTE && ConfigManager.preferenceStorage.keepStickyNotebooks)) {
                folder.addAll(list)
                list.clear()
                list.addAll(folder)
            }
        }


        // Without sticky favorites, ranked favorites are taken out and the collections are put at
        // the front in ascending favoriteRank.
        if (!ConfigManager.preferenceStorage.keepStickyFavorite && fragmentType == FragmentType.FRAGMENT_FAVORITES) {
            list.removeAll { it.isFavorite && it.favoriteRank > 0 }
            val rankList = folder.toList().sortedWith { o1, o2 -> o1.favoriteRank.compareTo(o2.favoriteRank) }
            list.addAll(0, rankList)
        }


        // Favorites move to the front. With groupFirstIncludeFolder, directories then move in
        // front of them, giving folders, favorites, the rest. A favorite directory ends up in the
        // folder group.
        if ((ConfigManager.preferenceStorage.groupByOption == DocumentGroupOrder.GroupByNone.value) &&
            (ConfigManager.preferenceStorage.groupFirstExceptFolder || ConfigManager.preferenceStorage.groupFirstIncludeFolder) &&
            (fragmentType == FragmentType.FRAGMENT_DOCS)) {
            val favoriteList = list.filter { it.isFavorite }
            list.removeAll(favoriteList)

            list.addAll(0, favoriteList)
            if (ConfigManager.preferenceStorage.groupFirstIncludeFolder) {
                val folderList = list.filter { it.isDirectory }
                list.removeAll(folderList)
                list.addAll(0, folderList)
            }
        }

        return list
    }

    /**
     * A null item lists the root documents. Otherwise the item's direct children are listed, and a
     * null children list gives an empty result.
     */
    fun getFragmentDocuments(fileItem: FileItem?): ArrayList<FileItem> {
        val list = ArrayList<FileItem>()
        if (fileItem != null) {
            fileItem.children?.forEach {
                list.add(it)
            }
            return sortFileItems(list, FragmentType.FRAGMENT_DOCS)
        }
        return  sortFileItems(CacheRegistry.documentList, FragmentType.FRAGMENT_DOCS)

    }

    /**
     * Collects top-level favorites plus the favoriteItems of each top-level directory. It works on
     * the sorted view, so hidden items dropped by the sort are not seen.
     */
    fun collectFlaggedDocuments():  ArrayList<FileItem> {
        val list = getFragmentDocuments(null)
        val result = ArrayList<FileItem>()
        list.forEach {
            if (it.isFavorite)  result.add(it)
            if (it.isDirectory) {
                if (it.favoriteItems.isNotEmpty())  result.addAll(it.favoriteItems)
            }
        }
        return result
    }



    fun updateDocumentLinks(docKey: String) {
        val dinfo = getDocumentInfo(docKey) ?: return
        val fileItem = findOpenDocument(docKey)

        // The open item's document is replaced only when registerLinks reports a change.
        if (dinfo.registerLinks()) {
            dinfo.document?.let {
                fileItem?.document = it
            }
        }
    }

    /**
     * Returns an empty list when the file is missing, empty or unparsable; read errors are
     * swallowed.
     */
    fun loadTemplateInfo(filePath: String) : PageEntryList {
        var  templateInfoList = PageEntryList()
        val builder = GsonBuilder()
        builder.registerTypeAdapter(PageEntryList::class.java, TemplateInfoTypeAdapterForSerialize())
        val gson = builder.create()
        try {

            val templateInfoStr = FileStorage.helper.openReader(filePath).use { it.readText() }

            if (templateInfoStr.isNotEmpty()) {
                templateInfoList = gson.fromJson(templateInfoStr, PageEntryList::class.java)
            }
        } catch (e: Exception) {
        }
        return templateInfoList
    }


    /**
     * Read, append, rewrite. Calling it twice with the same info stores the entry twice.
     */
    fun saveTemplateInfo(
        manager: DocumentManager,
        templateUrl: String,
        templateInfo: AttachmentInfo,
        log: String
    ) {
        val templateInfoList = loadTemplateInfo(templateUrl)
        templateInfoList.add(templateInfo)
        val builder = GsonBuilder()
        builder.registerTypeAdapter(PageEntryList::class.java, TemplateInfoTypeAdapterForSerialize())
        val gson = builder.create()
        try {
            val writer = FileStorage.helper.openWriter(templateUrl)
            gson.toJson(templateInfoList, writer)
            writer.flush()
            writer.close()
        } catch (e: Exception) {
        }
    }

    fun validateItemKeys(itemKeys: Set<String>?): Boolean {
        // A null set counts as valid, and so does an empty one. Otherwise every key must resolve
        // through findTrashItem.
        if (itemKeys == null) return true
        for (itemKey in itemKeys) {
            val fileItem = findTrashItem(itemKey)
            if (fileItem != null) continue
            return false
        }
        return true
    }

    /**
     * Null if the info, document, page list or document directory is missing. The copies are
     * stamped with the current time.
     */
    fun copyPageMapping(documentKey: String): List<EditorPage>? {
        val documentInfo = getDocumentInfo(documentKey) ?: return null
        val document = documentInfo.document ?: return null
        val pageList = documentInfo.pageList ?: return null
        val docDir = document.documentDir ?: return null

        return DocumentPage.copyPages(documentKey, docDir, pageList, System.currentTimeMillis())
    }

    /**
     * Moves an item out of documentItems back into the tree. It is marked valid and renamed to a
     * name unique next to its selfReference.
     */
    fun removeFileItem(fileItemKey: String) {
        val foundItem = findTrashItem(fileItemKey) ?: return
        documentItems.remove(foundItem)

        foundItem.item.state = ItemState.valid
        val oldName = foundItem.item.name
        val isDocument = foundItem.item.isDocument
        val selfRef = foundItem.item.selfReference?.get()
        var newName = makeUniqueName(oldName, isDocument, selfRef as? FileItem)
        foundItem.item.rename(newName, false)
        var parentDir: FileItem? = null
        // The last entry of parentInfo that still resolves becomes the parent. If none resolves,
        // the item goes to the root list.
        foundItem.parentInfo.forEach {
            val inParent = findFileItem(it, true)
            inParent?.let { pF ->
                parentDir = pF
            }
        }

        parentDir?.addChild(foundItem.item)
            ?: run { CacheRegistry.documentList.add(foundItem.item) }

        // Both lists are written, because the item moved from one to the other.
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
        // Takes the file name without directory and last extension: "/a/Report.v2.pdf" gives
        // "Report.v2".
        val tokenizedFilePath = attachmentPath.substringAfterLast("/").substringBeforeLast(".")
        val validatedName = makeUniqueName(
            suggestedName ?: tokenizedFilePath,
            true,
            targetFolder
        )
        var createdFileItem = makeDocument(
            attachmentPath, password, validatedName, docType,
            thumbnail, linked, ForwardingTaskListener(callback)
        ) ?: return null


        // A folder key that does not resolve puts the document at the root.
        targetFolder?.let {
            createdFileItem.selfReference = WeakReference<FileItem>(it)
            targetFolder.addChild(createdFileItem)
        } ?: run {
            CacheRegistry.documentList.add(createdFileItem)
        }
        if (createdFileItem.type == DocumentKind.type_note.value) {
            createdFileItem.document?.let {
                val docKey = it.key
                // The template record is looked up by the hash of the note's PDF. If hashing
                // fails, an empty key is used for the lookup.
                val hashKey = HashUtils.fileSha256(it.pdfDocDir) ?: ""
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
        // Negative indexes clamp to 0, so -3 becomes 0.
        var targetIndex = maxOf(0, insertIndex)
        val resultKey = UUID.randomUUID().toString().uppercase()
        val info = getDocumentInfo(documentKey)
        // Missing info, document or pages return without calling onComplete. A failed copy below
        // reports "" instead.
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

        if (existingTemplateKey != null) {
            val prevPage =
                sessionItem.firstOrNull { it.attachment?.file == resultKey }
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

        // An existing template entry is reused as the attachment file name, so pages from the same
        // template share one file.
        val resultKey2 = existingTemplateKey ?: resultKey
        val docPath = StoragePaths.getDocumentPdfPath(documentKey)
        val targetFilePath = "$docPath/$resultKey2"

        val ok = FileUtils.copyFile(templatePath, targetFilePath, "restoreBackupFile", true)
        if (!ok) {
            onComplete("")
            return
        }

        // 768 by 1024 is used when the template PDF cannot be opened or gives no size for page 0.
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
        var pageItem = DocumentPage(attachment, pageSize, qs)

        // The page is added only when the template name resolves. onComplete(documentKey) is
        // called either way, except when the document directory is missing.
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

        // The first branch builds an untitled note and sample documents and applies screen
        // defaults; the other loads the stored document and trash lists.
        if (!androidx.activity.i_2.y(StoragePaths.getDocumentsListPath())) {
            basePath = makeUntitledNote(context)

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

        // Bundled templates are copied before initTemplates, and user templates before
        // loadTemplateList, so both registries see the copied files.
        val currentTemplatePath = "Template"
        val templateNameList = context.assets.list("${currentTemplatePath}/")
        templateNameList?.let {
            for (templateName in it) {
                val subTemplateList = context.assets.list(templateName)
                if (subTemplateList == null || subTemplateList.isEmpty()) {
                    FileStorage.helper.copyTemplateFileFromAssets(context, currentTemplatePath, templateName, null, null)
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
                    FileStorage.helper.copyTemplateFileFromAssets(context, userTemplatePath, templateName, null, null)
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
                    FileStorage.helper.copyTemplateFileFromAssets(context, currentTemplateThumbnailPath, templateName, null, null)
                }
            }
        }

        val userTemplateThumbnailPath  = StoragePaths.UserCustomPaths.userCustomThumbnailDir
        val userTemplateThumbnailList = context.assets.list("${userTemplateThumbnailPath}/")
        userTemplateThumbnailList?.let {
            for (templateName in it) {
                val subThumbnailList = context.assets.list(templateName)
                if (subThumbnailList == null || subThumbnailList.isEmpty()) {
                    FileStorage.helper.copyTemplateFileFromAssets(context, userTemplateThumbnailPath, templateName, null, null)
                }
            }
        }

        StickerProviderHolder().stickerAdapter.initialize(context)
    }
}
