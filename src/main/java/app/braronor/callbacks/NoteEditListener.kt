/*
 * Responds to the note edit slide-up for one file item and its DocumentInfo. For notes and
 * planners, onNoteRenamed applies any selected template to the pages and any selected cover, then
 * renames the item. Other items are only renamed. Afterwards it refreshes the page and file lists,
 * adds the document key to the container's documentKeys, and may send a host event with a snapshot
 * of those keys. canHide decides whether the slide-up can close. When it delegates to canOpen, the
 * option callbacks finish the edit by calling noteEditLayout.onConfirm.
 */
package app.braronor.callbacks

import android.graphics.Bitmap
import androidx.activity.LayoutTaskRunnable
import app.attachment.AttachmentInfo
import app.control.DrawingResources
import app.control.FileUtils
import app.document.core.BitmapCache
import app.document.core.DocumentManager
import app.drawing2.PageRect
import app.fileitem.FileItem
import app.listener.SectionRefreshListener
import app.pagestore.PageCacheManager
import app.pdf.session.CacheRegistry
import app.writing.WritingHost
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import geometry.FileStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class NoteEditListener(
    private val navContainer: PDFFilesNavigationContainerMain,
    private val noteData: FileItem,
    private val noteEditLayout: NoteEditLayout,
    private val documentModel: DocumentInfo,
    private val currentItemKey: String
) : NoteEditLayout.ActionListener {

    /**
     * Forwards the refresh listener to the container's requestRegistration.
     */
    override fun requestTemplateChange(listener: SectionRefreshListener) {
        val index = PDFFilesNavigationContainerMain.DEFAULT_INDEX
        navContainer.requestRegistration(listener)
    }

    override fun addListListener(listener: TemplateCustomLayout.ListListener) {
        navContainer.navigationActionListener?.applyTemplate(listener)
    }

    override fun addDragListener(listener: TemplateCustomLayout.DragListener) {
        navContainer.navigationActionListener?.selectTemplateOption(listener)
    }

    override fun onHide() {
        navContainer.navigationActionListener?.refresh()
    }

    override fun onDismiss() {}

    /**
     * Returns false unless a template and note key are set and a newly clicked template differs
     * from the previous one. Otherwise the result comes from canOpen, and false if there is no
     * action listener. Both canOpen callbacks dim the inner slide-up and confirm. Reset applies
     * the template to all pages and dismiss does not.
     */
    override fun canHide(): Boolean {
        if (noteEditLayout.getSelectedTemplate() == null) return false
        if (noteEditLayout.getNoteFileKey() == null) return false
        if (!noteEditLayout.getTemplateClicked() ||
            noteEditLayout.getSelectedTemplate() == noteEditLayout.getPreviousTemplate()) return false
        return navContainer.navigationActionListener?.canOpen(
            documentModel.documentName,
            noteEditLayout.getSelectedTemplate()?.fileName ?: "",
            object : NoteEditOptionLayout.ActionListener {
                override fun onReset() {
                    navContainer.slideUpController?.innerSlideupLayout?.setDimmed(true)
                    noteEditLayout.setApplyPageAll(true)
                    noteEditLayout.onConfirm()
                }
                override fun onApply() {}
                override fun onDismiss() {
                    navContainer.slideUpController?.innerSlideupLayout?.setDimmed(true)
                    noteEditLayout.setApplyPageAll(false)
                    noteEditLayout.onConfirm()
                }
            }
        ) ?: false
    }

    /**
     * The order is: show the progress message, apply the template, rename, handle the cover,
     * refresh the lists, optionally broadcast, then call setProcessingActive(true). The changed
     * flag decides whether the event is sent.
     */
    override fun onNoteRenamed(newName: String) {
        val message = navContainer.resources.getString(R.string.progressing_msg_nav_pageedit_adding)
        navContainer.showProcessingMessage(message)
        var templateUsed = false
        var changed = false
        if (noteData.isNote() || noteData.isPlanner()) {
            var coverUseChanged = false
            val templateMeta = noteEditLayout.getSelectedTemplate()
            val coverMeta = noteEditLayout.getSelectedCover()

            // The cover thumbnail bitmap is loaded before any document change, so it is ready when
            // the thumbnail is saved later.
            val coverBitmap = if (coverMeta != null) {
                DrawingResources.loadDrawableBitmap(navContainer.context, coverMeta.getThumbnailRes())
            } else null

            if (templateMeta != null) {
                templateUsed = true
                val assetPath = DrawingResources.copyAssetToCache(
                    navContainer.context,
                    templateMeta.getTemplateRelativePath() + templateMeta.getFileName(),
                    templateMeta.getFileName()
                ).path
                // A fallback page size, used when the template PDF cannot be opened or reports no
                // size for page 0.
                var size = PageRect(0f, 0f, 768f, 1024f)
                try {
                    val docKey = documentModel.documentKey
                    // Cached bitmaps and screen caches for this document are released before its
                    // pages are replaced, so stale renders of the old template are not reused.
                    CacheRegistry.registerDocument(docKey)
                    BitmapCache.clearDocument(docKey)
                    PageCacheManager.getDocumentCache(docKey)?.forEach { it.value.releaseScreenCache() }
                    val pdf = PdfDocument(assetPath!!, "")
                    // Takes the size of the template's first page. With a 595x842 first page,
                    // every replaced page gets that rect.
                    size = pdf.getPageSize(0)?.let { PageRect(0f, 0f, it.width, it.height) } ?: size
                    pdf.close()
                } catch (_: Exception) {
                    navContainer.setProcessingActive(true)
                }
                // The apply-to-all flag comes from the canHide option callbacks. If set, every
                // page is replaced and the template attachment is recorded. If not, only the pages
                // for the document's attachment are replaced.
                if (noteEditLayout.getApplyPageAll()) {
                    DocumentPage.replaceAllPages(documentModel, size) {
                        DocumentManager.replaceAttachment(
                            DocumentManager,
                            documentModel.templateInfoPath,
                            AttachmentInfo(templateMeta!!.getKey(), documentModel.documentKey),
                            "replaceAllPages"
                        )
                    }
                } else {
                    DocumentPage.replacePagesForAttachment(documentModel, documentModel.documentKey, size)
                }
                val docName = noteData.getDocumentName()
                if (docName != null) {
                    // The copied template file is stored with the document only when the item has
                    // a document name.
                    FileUtils.copyAttachment(assetPath!!, docName, "showNoteEditInnerSlideup", true)
                }
                changed = true
            }

            // The rename happens whether or not a template was applied.
            DocumentManager.renameItem(currentItemKey, newName)
            if (templateMeta != null) {
                DocumentManager.markDocumentChanged(documentModel.documentKey)
            }

            // With a cover selected, a changed use-cover flag is written through setUseCover. If
            // the cover is in use and its bitmap loaded, a JPEG at quality 100 is saved as the
            // thumbnail. In that case this block does not call saveDocumentChanges, even after a
            // template change.
            if (coverMeta != null) {
                val useCover = coverMeta.getUseCover()
                if (useCover != documentModel.isUseCover) {
                    documentModel.setUseCover(useCover, true)
                    coverUseChanged = true
                    changed = true
                }
                if (coverBitmap != null && useCover) {
                    FileStorage.saveBitmap(coverBitmap, FileStorage.buildPath(documentModel.pdfDocDir, "thumbnail"), Bitmap.CompressFormat.JPEG, 100)
                    changed = true
                } else if (coverUseChanged || templateUsed) {
                    DocumentManager.saveDocumentChanges(documentModel.documentKey)
                }
            } else if (coverUseChanged || templateUsed) {
                DocumentManager.saveDocumentChanges(documentModel.documentKey)
            }
        } else {
            DocumentManager.renameItem(currentItemKey, newName)
            changed = true
        }

        navContainer.pagesNavigationLayout?.reloadPages()
        navContainer.filesNavigationLayout?.refreshListForType()
        // The key is added to the container's shared documentKeys, which is copied for the event
        // below.
        navContainer.documentKeys.add(documentModel.documentKey)

        // For the currently selected item, the bitmap cache is trimmed to the number of visible
        // page children before a layout task is posted. Otherwise only setProcessingActive(true)
        // is called.
        if (navContainer.filesNavigationLayout?.currentSelectedItemKey == currentItemKey) {
            BitmapCache.trimCache(navContainer.pagesNavigationLayout?.recyclerViewChildCount ?: 0) {
                navContainer.post(LayoutTaskRunnable(15, navContainer))
            }
        } else {
            navContainer.setProcessingActive(true)
        }

        if (changed) {
            // The keys are copied into a new list inside the coroutine, so the event carries a
            // snapshot of documentKeys. Nothing is sent if the context is not a WritingHost.
            CoroutineScope(Dispatchers.Main).launch {
                val keys = ArrayList<String>()
                keys.addAll(navContainer.documentKeys)
                (navContainer.context as? WritingHost)?.sendEvent(
                    "NoteEditInBraroNor", keys, emptyList(), null
                )
            }
        }

        // This checks the template again after the edit. A FilesContainerRunnable is posted only
        // when no template is selected.
        if (noteEditLayout.getSelectedTemplate() == null) {
            navContainer.post(FilesContainerRunnable(navContainer, 1))
        }
        navContainer.setProcessingActive(true)
    }

    override fun setListEnabled(enabled: Boolean) {
        // The enabled value is passed unchanged to setDoneBtnDisable.
        navContainer.slideUpController?.innerSlideupLayout?.setDoneBtnDisable(enabled)
    }
}
