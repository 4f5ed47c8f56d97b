package app.document.core

import android.content.Context
import android.os.Handler
import collection.AnnotationSubtypeList
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import app.control.DrawingResources
import app.control.FileUtils
import app.fileitem.FileItem
import app.fileitem.ItemWithParents
import globalsearch.GlobalSearchViewModel
import app.drawing.model.DocumentKind
import app.drawing.model.ItemState
import app.drawing.model.StoragePaths
import app.drawing2.FileLocation
import app.drawing2.PageRect
import app.braronor.callbacks.PdfPageMovingInfo
import app.pdf.session.CacheRegistry
import util.PathUtils
import java.lang.ref.WeakReference

// Document manager: inserting blank pages and images, renaming and moving file items,
// attaching files and removing items.
// Declared elsewhere in this object: findTemplatePath, saveTrashList, getDocumentByKey,
// updateDocumentLinks, findFileItem, makeUniqueName, loadTemplateInfo, makeDocument,
// convertImageToPdf, saveDocumentList.
object DocumentManager {
    var cachedDocumentRef: WeakReference<GlobalSearchViewModel>? = null
    /**
     * These lateinit fields must be assigned before any method here runs; reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var tempPdfSuffix: String
    lateinit var documentItems: MutableList<ItemWithParents>
    lateinit var documentHelper: DocumentHelper
    lateinit var handler: Handler

    interface ProcessingListener {
        fun onStart()

        fun onProgress(current: Int, total: Int)

        fun isCancelled(): Boolean

        fun onMessage(message: String)

        fun onFinish()
    }

    // Page & Image Operations
    fun insertBlankPage(insertAt: Int, context: Context, documentKey: String): String? {
        val session = getDocumentByKey(documentKey) ?: return null
        val pages = session.pages ?: return null
        val pageCount = session.getPageCount()

        // An insertAt equal to or past the page count appends.
        val shouldAppend = insertAt >= pageCount

        // The page before the insert position is the source; when appending, fall back to the last page
        val sourceIndex = maxOf(0, insertAt - 1)
        // insertAt 0 and insertAt 1 both take page 0 as the source, because sourceIndex is clamped
        // at 0.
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
        val templateList = loadTemplateInfo(templatePath)
        // A PDF or Planner page is reused only when some existing page is attached to this plain
        // template's file; otherwise a blank page is built below.
        val targetItem = TemplateDataController.findItem("StandardPortraitDarkPlain.pdf") ?: return null
        val foundTemplateFilePath = findTemplatePath(templateList, targetItem)

        if (foundTemplateFilePath != null) {
            for (existingPage in session.pages!!) {
                val attach = existingPage.getAttachmentPage()
                if (attach?.getFile() == foundTemplateFilePath) {
                    // The first matching page is copied, and the copy goes in at insertAt.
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

        val blankPage = if (!referencePage.isAxisAligned()) {
            DocumentPage(
                PageRect(
                    referencePage.getFrame().getX(),
                    referencePage.getFrame().getY(),
                    referencePage.getFrame().getWidth(),
                    referencePage.getFrame().getHeight()
                )
            )
        } else {
            DocumentPage(PageRect(referencePage.getFrame()))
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
        val artifactName = PathUtils.getUpperCaseToken()
        val outputDir = StoragePaths.getDocumentFolderPath(documentKey)
        // The same token names the temporary PDF, its copy under the document's PDF path, the
        // page's FileLocation and the attachment, which keeps page and file paired.
        val pdfFilePath = PathUtils.joinPath(outputDir, artifactName + tempPdfSuffix)

        convertImageToPdf(imagePath, outputDir, pdfFilePath)

        // Without a session the method returns before onComplete runs.
        val session = getDocumentByKey(documentKey) ?: return

        val standardDocPdfPath = StoragePaths.getDocumentPdfPath(documentKey)
        val copied = FileUtils.copyFile(pdfFilePath, PathUtils.joinPath(standardDocPdfPath, artifactName), "restoreBackupFile", true)

        if (copied) {
            // Used when the size of the first page can't be read.
            val safePageRect = PageRect(0f, 0f, 768f, 1024f)
            try {
                val doc = PdfDocument(pdfFilePath, "")
                val size = doc.getPageSize(0)
                val pageFrame = size?.let {
                    PageRect(0f, 0f, it.getWidth(), it.getHeight())
                } ?: safePageRect
                doc.close()

                val fileLocation = FileLocation(artifactName, 0)

                // The new page's annotation subtype list holds only LINK.
                val listWithLink = AnnotationSubtypeList<Int>().apply {
                    add(PdfAnnotationSubTypes.LINK.value)
                }

                val newPage = DocumentPage(fileLocation, pageFrame, listWithLink)

                // Insert
                val pageList = session.pages ?: return
                pageList.add(internalInsertAt, newPage)
                val documentInfo = session.document ?: return
                val docDir = documentInfo.getDocumentDir()
                session.pages = pageList
                DocumentPage.savePages(documentKey, docDir, pageList)

                // Add attachment to doc info
                documentInfo.addAttachment(artifactName, "", true)
                updateDocumentLinks(documentKey)

                onComplete(documentKey)
                return
            } catch (e: Exception) {
                // Reported as failure below
            }
        }
        // Reached when the copy fails or any step in the try throws; an empty string tells the
        // callback it failed.
        onComplete("")
    }

    // Item Operations
    fun removeFileItem(fileItemKey: String, updateImmediately: Boolean): Boolean {
        // Returns false only when the key is not found.
        val item = findFileItem(fileItemKey, true) ?: return false

        // Remove from the parent's children, or from the root list when there is no parent
        val parent = item.getParentReference()?.get() as? FileItem
        if (parent != null) {
            parent.getChildren()?.remove(item)
        } else {
            val docList = CacheRegistry.documentList
            docList.remove(item)
        }

        // The item is marked removed and kept in documentItems rather than dropped.
        item.setState(ItemState.removed)
        val trackWrapper = ItemWithParents(item)
        documentItems.add(trackWrapper)

        // With updateImmediately false nothing is saved here, so the caller has to save both the
        // document list and the trash list.
        if (updateImmediately) {
            saveDocumentList(false)
            saveTrashList(false)
        }
        return true
    }

    fun renameFileItem(index: Int, editFolderKey: String, name: String) {
        val item = findFileItem(editFolderKey, true) ?: return

        // An index outside the presets falls back to the default color.
        item.setColor(DrawingResources.colorPresets.getOrNull(index)?.third ?: DrawingResources.defaultColor)

        // Renaming runs only on an actual change, with the name passed through makeUniqueName
        // together with the parent.
        if (item.getName() != name) {
            val parentItem = item.getParentReference()?.get() as? FileItem

            val uniqueName = makeUniqueName(name, false, parentItem)
            item.rename(uniqueName, true)
        }

        // Saved even when the name is unchanged, so a color change alone is persisted.
        saveDocumentList(false)
    }

    fun detachFileItems(targetFolderKey: String?, srcFileItemKeyList: List<String>): Int {
        // If targetFolderKey == null, move to root.
        // Otherwise the target's ancestors must all be folders, reaching the root list within 128 levels.

        if (targetFolderKey == null) {
            // Move to document root
            for (key in srcFileItemKeyList) {
                val item = findFileItem(key, true) ?: continue

                // An item with no parent reference that is already in the root list is skipped.
                if (item.getParentReference() == null) {
                    val rootList = CacheRegistry.documentList
                    if (rootList.contains(item)) continue // Already at root
                } else {
                    val parent = item.getParentReference()?.get() as? FileItem
                    parent?.getChildren()?.remove(item)
                    // With the reference cleared, the item passes the getParentReference() == null
                    // checks used for root items.
                    item.setParentReference(null) // Weak ref cleared
                }

                val rootList = CacheRegistry.documentList
                if (!rootList.contains(item)) rootList.add(item)
            }
            saveDocumentList(false)
            return 0
        }

        // Return codes: 0 moved, -1 target missing or not a folder, -44 topmost folder not in the
        // root list, -55 an ancestor that is not a folder, -66 chain too deep.
        val targetFolder = findFileItem(targetFolderKey, true)
        if (targetFolder == null || !targetFolder.isDirectory()) return -1

        var parentNode1 = targetFolder.getParentReference()?.get() as? FileItem
        var parentNode2: FileItem = targetFolder

        // The walk climbs one ancestor per pass; reaching a 128th ancestor returns -66, which also
        // ends the loop if parent links form a cycle.
        var maxChecks = 128
        while (parentNode2.isDirectory()) {
            if (parentNode1 == null) {
                val rootList = CacheRegistry.documentList
                // The topmost folder reached must be in the root list, otherwise the target is not
                // attached to the tree.
                if (!rootList.contains(parentNode2)) return -44 // Root not found

                // Perform Move
                for (key in srcFileItemKeyList) {
                    val item = findFileItem(key, true) ?: continue
                    // A root item is taken out of the root list, a child out of its parent's
                    // children, before addChild.
                    if (item.getParentReference() == null) {
                        val rl = CacheRegistry.documentList
                        if (rl.contains(item)) rl.remove(item)
                    } else {
                        val sourceParent = item.getParentReference()?.get() as? FileItem
                        sourceParent?.getChildren()?.remove(item)
                    }
                    targetFolder.addChild(item)
                }
                saveDocumentList(false)
                return 0
            }

            if (!parentNode1.isDirectory()) return -55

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
        // An unknown parentFolderKey gives null, and the new item goes to the root list.
        val parentFolder = if (parentFolderKey != null) findFileItem(parentFolderKey, true) else null

        val uniqueName = makeUniqueName(originalName, true, parentFolder)
        val fileItem = makeDocument(attachmentPath, password, uniqueName, DocumentKind.type_pdf, null, attachmentName, progressCallback)

        // When makeDocument returns null, nothing is added or saved.
        if (fileItem == null) return

        if (parentFolder != null) {
            // The child holds its parent through a WeakReference, which getParentReference().get()
            // reads back.
            fileItem.setParentReference(WeakReference(parentFolder))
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
        var targetKey: String? = pages.getOrNull(targetIndex)?.getKey()
        val noTarget = targetKey == null
        var targetPosition = 0

        // Selected pages are collected in document order, so the moved block keeps its page order
        // whatever order the keys were picked in.
        for (i in pages.indices) {
            val page = pages.getOrNull(i)
            if (page != null && selectedPages.contains(page.getKey())) {
                // Dropping onto a page that is itself selected switches to inserting after an
                // anchor, because that page is gone once the block is removed.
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
            // The search starts at the target, which is itself selected, so the anchor is the
            // nearest unselected page before it. For pages A B C D with B and C selected and
            // target C, the anchor is A; after removal the list is A D, and the block goes to
            // index 1, giving A B C D.
            while (searchIndex > -1) {
                val p = pages.getOrNull(searchIndex)
                if (p != null && !selectedPages.contains(p.getKey())) {
                    anchorKey = p.getKey()
                    break
                }
                searchIndex--
            }
            if (anchorKey == null) {
                // Every page up to and including the target is selected, so the block goes to
                // index 0.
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
            pages.addAll(pages.size, movedPages)
        } else {
            var finalInsertIndex = 0
            if (!insertAtStart) {
                for (k in pages.indices) {
                    if (pages.getOrNull(k)?.getKey() == targetKey) {
                        // An unselected target survives removal and the block lands before it; an
                        // anchor gets the block right after it.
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
        updateDocumentLinks(docKey)

        // Collect keys of linked documents that need updating
        val highlights = session.highlightRefs
        if (highlights != null) {
            for (ref in highlights) {
                // Keys are appended without de-duplication, so a document linked several times is
                // added several times.
                val linkedDocKey = ref.source().getOwnerKey() ?: continue
                needUpdateDocKeys.add(linkedDocKey)
            }
        }

        val notes = session.noteRefs
        if (notes != null) {
            for (ref in notes) {
                val linkedDocKey = ref.destination().getOwnerKey() ?: continue
                needUpdateDocKeys.add(linkedDocKey)
            }
        }
    }
}
