package app.document.core

import android.content.Context
import android.graphics.Bitmap
import android.util.ArrayMap
import app.attachment.AttachmentInfo
import app.control.DrawingResources
import app.control.FileUtils
import app.documents.DocumentsFragment
import app.drawing.model.DocumentKind
import app.drawing2.FileLocation
import app.drawing2.PageRect
import app.fileitem.FileItem
import app.fileitem.ItemWithParents
import app.pdf.session.CacheRegistry
import app.pdf.session.PdfDocumentSession
import app.restore2.NoOpActionListener
import app.settings.ConfigManager
import bookmark.Bookmark
import bookmark.Outline
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.CoverDataController
import com.belvirix.flexcilnote.ui.publicdata.CoverItem
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem
import com.google.gson.GsonBuilder
import geometry.CryptoHelper
import geometry.FileStorage
import java.io.File
import java.util.ArrayList
import java.util.UUID

object DocumentManager {
    lateinit var documentStore: LottieHost

    var documentItems: List<ItemWithParents> = emptyList()

    data class TemplateAttachmentCopyData(
        val attachmentKey: String,
        val templateKey: String,
        val copyPage: DocumentPage,
        val addNewPage: DocumentPage,
        val copyIndex: Int,
        val isTemplate: Boolean
    )

    class ExportSession(val key: String?) {
        val pages = ArrayList<ExportPageInfo>()

        data class ExportPageInfo(
            val exportPageKey: String,
            val pageIndexInFile: Int,
            val frame: PageRect,
            val pageRotate: Float
        )
    }

    interface ProgressCallback {
        fun onBegin()
        fun onPage(index: Int)
        fun onEnd()
    }

    interface ProcessingListener {
        fun onStart()
        fun onProgress(current: Int, max: Int)
        fun isCancelled(): Boolean
        fun onComplete(filePath: String)
        fun onEnd()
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
        // Nothing is imported if the asset copy fails.
        val copiedFilePath = FileStorage.BitmapDecoder.copyTemplateFromAssets(context, assetTypeName, fileName, null, null) ?: return null

        val loadedBitmap: Bitmap?
        if (coverItem == null || !coverItem.useCover) {
            loadedBitmap = null
        } else {
            loadedBitmap = DrawingResources.loadDrawableBitmap(context, coverItem.thumbnailRes)
        }

        // A null password is passed on as an empty string.
        val pwd = password ?: ""
        return importDocument(copiedFilePath, pwd, docType, name, documentPath, loadedBitmap, copyright, listener)
    }

    fun createUntitledNote(context: Context): String? {
        val untitledNoteName = context.resources.getString(R.string.untitled_note)
        val templateItem = TemplateDataController.getDefaultItem()
        // This file name is used only when there is no default template item.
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

        // Only a created note is added to the recent documents.
        if (newPath == null) {
            return null
        }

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

        ConfigManager.viewerSettings.applyCover(cover)
        ConfigManager.viewerSettings.applyTemplate(templateFileName)

        // Planner templates skip the cover and template asset folder logic used for notes below.
        if (template.isPlanner) {
            val docType = DocumentKind.type_planner
            val copyright = template.getCopyright()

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

        template.getCopyright()
        val assetsFolderName = TemplateDataProvider.getTemplateAssetDirName(template)
        val newPath = createDocumentFile(
            context,
            null,
            template.getCopyright(),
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
        // Every flagged document is unflagged, then the list is saved once, not per item.
        val allItems = this.collectFlaggedDocuments() as ArrayList<FileItem>
        for (item in allItems) {
            item.setFavorite(false)
        }
        saveDocumentList(false)
    }

    fun duplicateFileItem(srcItemKey: String, dstParentKey: String?): Boolean {
        var parentItem: FileItem? = null
        if (dstParentKey != null) {
            // If the key matches no item, parentItem stays null and the duplicate is added to the
            // top-level list.
            parentItem = this.findFileItem(dstParentKey, true)
        }

        // Every lookup up to the destination info returns false before any file is copied, so a
        // missing source item, document, session or page list leaves nothing behind.
        val srcItem = this.findFileItem(srcItemKey, true) ?: return false

        val srcDocKey = srcItem.getDocument()?.getKey() ?: return false

        val srcRenteTro = this.getDocumentInfo(srcDocKey) ?: return false

        val srcDoc = srcRenteTro.document ?: return false
        val srcPageEntry = srcRenteTro.pages ?: return false

        // The name only has to be unique among the destination parent's children, or the top level
        // when there is no parent.
        val opt_dst_name = this.makeUniqueName(srcItem.getName(), srcItem.isDocument(), parentItem)

        val dstType = DocumentKind.fromValue(srcDoc.getType())
        val dstInfo = DocumentInfo(opt_dst_name, dstType, srcDoc.isUseCover())

        val srcDocDir = srcDoc.getDocumentDir()
        val dstDocDir = dstInfo.getDocumentDir()

        val dstAttachmentList = ArrayMap<String, String>()
        val copyEntries = srcDoc.getDecryptedAttachments().entries
        for ((key, value) in copyEntries) {
            val keyString = String(key.toCharArray())
            val valString = String(value.toCharArray())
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
            // The document's own file is stored under the new document key so it stays the main
            // file; every other attachment gets a fresh uppercase UUID.
            if (fileName == srcDoc.getKey()) {
                containerUUID = dstInfo.getKey()
            } else {
                val uuid = UUID.randomUUID()
                containerUUID = uuid.toString().uppercase()
            }

            val srcPath = String.format("%s/%s", srcDoc.getAttachmentPdfDir(), fileName)
            val dstPath = String.format("%s/%s", dstInfo.getAttachmentPdfDir(), containerUUID)
            FileUtils.copyPath(srcPath, dstPath, "duplicateFileItem", true)

            dstInfo.putAttachment(containerUUID, containerFileName, true)
            attachmentRemapList[fileName] = containerUUID

            // Template info is reloaded for each attachment; only the first entry whose name
            // matches this file is recorded against its new id.
            val pdfEntries = this.loadTemplateInfo(srcDoc.getTemplateInfoPath()).getAttachments()
            for (item in pdfEntries) {
                if (item.name == fileName) {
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
        FileUtils.copyPath(srcThumbPath, dstThumbPath, "duplicateFileItem", true)

        val dstItem = FileItem(dstInfo)
        val dstSession = PdfDocumentSession(dstItem, dstInfo)

        // The item is registered before its pages, outlines and info are written, and these steps
        // are not undone if a later one fails.
        if (parentItem != null) {
            parentItem.addChild(dstItem)
        } else {
            CacheRegistry.documentList.add(dstItem)
        }

        val sourceToTargetPage = ArrayMap<String, String>()
        val dstPageEntry = mutableListOf<DocumentPage>()

        for (srcPage in srcPageEntry) {
            // The new page keeps the source width and height, but its origin is reset to 0,0.
            val dstFrame = PageRect(0.0f, 0.0f, srcPage.getFrame().getWidth(), srcPage.getFrame().getHeight())
            var dstPage: DocumentPage?

            val index = srcPage.getAttachmentPage()?.getIndex()
            val file = srcPage.getAttachmentPage()?.getFile()
            val containerUUID = attachmentRemapList[file]

            // A page keeps its attachment reference only if its file was remapped above; otherwise
            // it becomes a plain page of the same size.
            if (index != null && containerUUID != null) {
                val file = FileLocation(containerUUID, index)
                val types = srcPage.getAnnotationSubtypes()?.toSet()
                dstPage = DocumentPage(file, dstFrame, types)
            } else {
                dstPage = DocumentPage(dstFrame)
            }

            dstPageEntry.add(dstPage)
            // This source-to-new page key map drives the content copy, outline links and bookmarks
            // below, so it must be complete before any of them run.
            sourceToTargetPage[srcPage.getKey()] = dstPage.getKey()
        }

        dstSession.pages = dstPageEntry

        val copyRecordList = mutableListOf<TemplateAttachmentCopyData>()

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
        // Links that are not page keys of the source are copied unchanged, and an item that throws
        // while copying is dropped instead of failing the duplicate.
        val dstOutline = srcOutline?.mapNotNull { srcOutlineItem ->
            try {
                var link = srcOutlineItem.link

                val mapped = sourceToTargetPage[link]
                if (mapped != null) {
                    link = mapped
                }

                // A missing action type is stored as 0.
                val actionType = srcOutlineItem.actionType ?: 0
                val dstOutlineItem = Outline(
                    name = srcOutlineItem.name,
                    link = link,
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
            Outline.OutlineUtil.writeOutlines(dstInfo.getKey(), dstInfo.getOutlinesDir(), dstOutline)
        }

        val srcBookmarkEntry = srcRenteTro.namedDests
        if (srcBookmarkEntry != null) {
            val dstBookmarkEntry = mutableListOf<Bookmark>()
            for (srcBookmark in srcBookmarkEntry) {
                // Bookmarks without a page key, or whose page was not copied, are dropped; the
                // rest are rewritten as page bookmarks on the new page key.
                val pageKey = srcBookmark.getPageKey() ?: continue
                val mappedPageId = sourceToTargetPage[pageKey] ?: continue
                dstBookmarkEntry.add(Bookmark(srcBookmark.getName(), Bookmark.BookmarkType.type_page, mappedPageId))
            }

            // No bookmark file is written when nothing survived the mapping.
            if (!dstBookmarkEntry.isEmpty()) {
                val dstBookmarkPath = dstInfo.getBookmarkDir()
                val gsonBuilder = GsonBuilder()
                gsonBuilder.b()
                val builder = gsonBuilder.create()

                try {
                    // A write failure is ignored and the duplicate still completes without
                    // bookmarks.
                    val writer = FileStorage.BitmapDecoder.openWriter(FileStorage.helper, dstBookmarkPath)
                    builder.toJson(dstBookmarkEntry, writer)
                    writer.flush()
                    writer.close()
                } catch (e: Exception) {
                }
            }
        }

        DocumentPage.PageStore.savePages(dstInfo.getKey(), dstDocDir, dstPageEntry)

        val srcCopyright = srcDoc.getCopyright()
        if (srcCopyright != null) {
            dstInfo.applyCopyright(srcCopyright)
        }

        // With no current page, the duplicate opens on its last page; with no pages it stays null.
        if (dstInfo.currentPage == null) {
            val lastPage = dstPageEntry.lastOrNull()
            dstInfo.currentPage = lastPage?.key
        }

        // Document info is written first, then the list that references it.
        dstInfo.saveInfo(dstInfo.infoFilePath, false)
        saveDocumentList(false)

        return true
    }
}
