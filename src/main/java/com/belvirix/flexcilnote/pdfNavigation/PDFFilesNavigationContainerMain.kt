package com.belvirix.flexcilnote.pdfNavigation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.braronor.callbacks.PdfPageMovingInfo
import app.listener.SectionRefreshListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentController
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import java.lang.ref.WeakReference
import android.graphics.Rect
import android.widget.TextView
import android.widget.Toast
import addpage.AddPageListener
import app.braronor.callbacks.duplicateSelectedPages
import app.callbacks2.ProcessingResultListener
import app.callbacks2.ScrollListener
import app.document.core.DocumentManager
import app.drawing.model.DropAction
import app.listener.SearchState
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage

/**
 * The editor's navigator: holds the files list and the pages grid side by side, the processing
 * overlay their long actions show, and the keys of documents changed while it is open (handed to
 * the host when the panel hides).
 */
class PDFFilesNavigationContainerMain(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    PDFFilesNavigationLayout.ActionListener, PDFPagesNavigationLayout.PageActionListener {

    companion object {
        /** Position used when a request names no page. */
        const val DEFAULT_INDEX = -1
    }

    /** A refresh posted back onto the container's thread. */
    fun interface PagesRefreshAction {
        operator fun invoke()
    }

    /**
     * The pages grid's image picker provider: the add-page menu's photo row calls it by either
     * name (getPageMoveInfo from the paste form of the menu, onDismiss from the plain one).
     */
    interface FileNavigationListener {
        fun getPageMoveInfo(): PdfPageMovingInfo?
        fun onDismiss()
    }

    /** Work the navigator hands to its host (templates, registration, the files changed). */
    interface NavigationActionListener {
        fun applyTemplate(listener: TemplateCustomLayout.ListListener)
        fun selectTemplateOption(listener: TemplateCustomLayout.DragListener)
        fun refresh()
        /** Asks whether a new template may be applied; the answer comes through [listener]. */
        fun canOpen(documentName: String, templateName: String, listener: NoteEditOptionLayout.ActionListener): Boolean
        fun deleteItems(documentKeys: MutableList<String>)
        /** Shows the registration/purchase prompt; [listener] refreshes the sections after it. */
        fun requestRegistration(listener: SectionRefreshListener?)
    }

    var navigationActionListener: NavigationActionListener? = null
    var slideUpController: SlideUpContentController? = null
    var modalPopupLayoutReference: WeakReference<ViewGroup>? = null
    var pagesNavigationLayout: PDFPagesNavigationLayout? = null
    var filesNavigationLayout: PDFFilesNavigationLayout? = null
    private var processingLayout: DefaultProcessingProgressLayout? = null

    /** Keys of the documents and pages changed while the navigator is open. */
    val documentKeys = ArrayList<String>()

    /** Root folder of the files list to restore on its next refresh. */
    @set:JvmName("assignFileNavListRootKey")
    var fileNavListRootKey: String? = null

    fun setFileNavListRootKey(rootKey: String?) {
        fileNavListRootKey = rootKey
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The parts are found by type: the layout names no ids for them.
        pagesNavigationLayout = findChild(this, PDFPagesNavigationLayout::class.java)
        filesNavigationLayout = findChild(this, PDFFilesNavigationLayout::class.java)
        processingLayout = findChild(this, DefaultProcessingProgressLayout::class.java)
        // The container answers both lists itself (see the listener members at the end).
        pagesNavigationLayout?.pageActionListener = this
        pagesNavigationLayout?.onImagePickerProviderListener = object : FileNavigationListener {
            override fun getPageMoveInfo(): PdfPageMovingInfo? {
                pickPageImage()
                return null
            }
            override fun onDismiss() = pickPageImage()
        }
        filesNavigationLayout?.actionListener = this
    }

    private fun <T : View> findChild(group: ViewGroup, type: Class<T>): T? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (type.isInstance(child)) return type.cast(child)
            if (child is ViewGroup) findChild(child, type)?.let { return it }
        }
        return null
    }

    /**
     * Opens the template picker for [fileKey] at [pos]; [onSelected] gets the chosen template
     * name. [after] places the page after [pos].
     */
    fun loadPages(fileKey: String, pos: Int, before: ArrayList<String>, after: Boolean, onSelected: (String) -> Unit) {
        val activity = context as? WritingViewActivity ?: return
        WritingViewActivity.selectPageTemplate(activity, fileKey, pos, after, onSelected) {}
    }

    fun requestRegistration(listener: SectionRefreshListener?) {
        navigationActionListener?.requestRegistration(listener)
    }

    /** Shows the processing overlay with message [msgId]; a cancel button comes from [setProcessingCancelListener]. */
    fun showProgress(msgId: Int, cancellable: Boolean) {
        showProcessingMessage(resources.getString(msgId))
    }

    /** Shows the overlay reset first, as the first commit's overlays are: no earlier action's cancel button stays. */
    fun showProcessingMessage(message: String) {
        processingLayout?.let {
            it.reset()
            it.setMessage(message)
            it.visibility = View.VISIBLE
        }
    }

    fun setProcessingMessage(message: String) {
        processingLayout?.setMessage(message)
    }

    fun setProcessingCancelListener(listener: View.OnClickListener?) {
        processingLayout?.setCancelActionListener(listener)
    }

    /** Ends the processing state: the overlay goes away (faded out when [animated]). */
    fun setProcessingActive(animated: Boolean) {
        val layout = processingLayout ?: return
        if (animated) {
            layout.animate().alpha(0f).withEndAction {
                layout.visibility = View.GONE
                layout.alpha = 1f
            }.start()
        } else {
            layout.visibility = View.GONE
        }
    }

    /** Closes the navigator, faded out when [animated]. */
    fun hide(animated: Boolean) {
        if (animated) {
            animate().alpha(0f).withEndAction {
                visibility = View.GONE
                alpha = 1f
            }.start()
        } else {
            visibility = View.GONE
        }
    }


    // ---- the files list's and pages grid's listener: the editor side of the navigator ----

    private val host: WritingViewActivity? get() = context as? WritingViewActivity

    /** Remembers a changed document; the editor reloads it when the navigator closes. */
    private fun markChanged(fileItemKey: String?) {
        if (fileItemKey != null && !documentKeys.contains(fileItemKey)) documentKeys.add(fileItemKey)
    }

    /** Hides the navigator and hands the documents changed meanwhile to the editor. */
    private fun close() {
        hide(true)
        if (documentKeys.isNotEmpty()) host?.reloadDocuments(ArrayList(documentKeys), null)
        documentKeys.clear()
    }

    /** The gallery's image goes into the grid's document as a page where the menu was opened (AddPagesFileCallback). */
    private fun pickPageImage() {
        val pages = pagesNavigationLayout ?: return
        host?.let { WritingViewActivity.applyImageProviderListener(it, pages.imageProviderListenerImpl) }
    }

    /** Opens [fileItemKey] in the editor, at [pageKey] when given, and closes the navigator. */
    private fun openInEditor(fileItemKey: String, pageKey: String?) {
        val dir = DocumentManager.findFileItem(fileItemKey, true)?.document?.getDocumentDir()
        val index = if (pageKey == null || dir == null) null
            else DocumentPage.loadPages(dir)?.indexOfFirst { it.pageKey == pageKey }?.takeIf { it >= 0 }
        close()
        host?.writingFragment?.openFileItem(fileItemKey, index, null, false)
    }

    // PDFFilesNavigationLayout.ActionListener
    override fun onDocumentOpened2(fileItemKey: String?) {
        // A phone's files list, widened by the back-to-files button, gives way to the picked document's pages.
        pagesNavigationLayout?.visibility = View.VISIBLE
        filesNavigationLayout?.setCurrentSelectedItem(fileItemKey, false, false)
        pagesNavigationLayout?.loadDocument(fileItemKey, false)
    }

    override fun onItemSelected(request: SearchState) {
        request.query?.let { setFileNavListRootKey(it) }
    }

    override fun onFileOpened(fileItemKey: String) = openInEditor(fileItemKey, null)

    override fun onFolderSelected(folderKey: String) = setFileNavListRootKey(folderKey)

    override fun onClose() = close()

    override fun onFilesDeleted(documentKeys: MutableList<String>) {
        navigationActionListener?.deleteItems(documentKeys)
    }

    override fun onDismiss() = close()

    override fun onListChanged() {}

    /** The files list's add button (at [bounds]): the menu to make a note or a folder there. */
    override fun onBoundsChanged(bounds: Rect) {
        val activity = host ?: return
        val popup = activity.ballonPopupContainer?.inflateContent(com.belvirix.flexcilnote.edu.R.layout.ballon_navfiles_additem_menu_layout,
            app.control.ViewMetrics.screenSize, true) as? com.belvirix.flexcilnote.ui.ballonpopup.braronor.NavAddItemMenuBallonPopupLayout ?: return
        val launcher = EditLayoutLauncher(this)
        popup.listener = object : listeners.AddItemListener {
            override fun onCreateFolder() {
                WritingViewActivity.closePopupMenu(activity)
                launcher.onCreateFolder()
            }

            override fun onCreateNote() {
                WritingViewActivity.closePopupMenu(activity)
                launcher.onCreateNote()
            }
        }
        showMenu(activity, bounds, popup)
    }

    /**
     * Shows [popup] in the editor's balloon container by [bounds], at the size it measures to, as
     * wide as its layout names (the add-page menu's template strip, measured unbounded, is wider
     * and put it off a phone's screen).
     */
    private fun showMenu(activity: WritingViewActivity, bounds: Rect, popup: ViewGroup) {
        val width = popup.layoutParams?.width ?: 0
        popup.measure(if (width > 0) View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) else View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val anchor = Rect(bounds).also { activity.offsetRectForFragment(it) }
        activity.ballonPopupContainer?.show(anchor, android.util.SizeF(popup.measuredWidth.toFloat(), popup.measuredHeight.toFloat()), popup)
    }

    override fun confirmAction(listener: ProcessingResultListener, fileName: String?) {
        listener.onStart()
        androidx.appcompat.app.AlertDialog.Builder(context).setMessage(fileName)
            .setPositiveButton(com.belvirix.flexcilnote.edu.R.string.ok) { _, _ -> listener.onComplete() }
            .setNegativeButton(com.belvirix.flexcilnote.edu.R.string.cancel) { _, _ -> listener.onDismiss() }
            .setOnCancelListener { listener.onDismiss() }
            .show()
    }

    // PDFPagesNavigationLayout.PageActionListener
    override fun onDocumentOpened(fileItemKey: String) {
        filesNavigationLayout?.setCurrentSelectedItem(fileItemKey, true, false)
    }

    override fun onPageTapped(fileItemKey: String, pageKey: String) = openInEditor(fileItemKey, pageKey)

    override fun onPageLongPress(pageView: View, fileItemKey: String, pageKeys: ArrayList<String>) {}

    /**
     * The move button: the document picker for the selected pages ([item] names the grid's
     * document, its pages and the grid as the callback the picked document goes to).
     */
    override fun openPage(item: SearchState) {
        val slideUp = slideUpController ?: return
        val picker = slideUp.findViewGroup(com.belvirix.flexcilnote.edu.R.layout.move_fileitem_layout)
            as? com.belvirix.flexcilnote.ui.slideup.MoveFileItemLayout ?: return
        picker.setMoveFileItemSrcInfo(item)
        picker.setSlideActionController(slideUp)
        slideUp.showContent(picker, false, false)
    }

    /**
     * A page action (add, paste, move) is done, on whichever thread did it: its progress ends and
     * the editor reloads the document when the navigator closes.
     */
    override fun onPagesSelected(selectedPageKeys: List<String>) {
        post {
            markChanged(pagesNavigationLayout?.currentDocKey)
            setProcessingActive(true)
        }
    }

    override fun onFilterChanged() {}

    /** The pages' rotation is already saved; the editor redraws them when it shows that document. */
    override fun rotatePages(fileItemKey: String, pages: ArrayList<String>, allPages: ArrayList<String>, degrees: Float, onComplete: app.braronor.callbacks.PagesRefreshAction) {
        markChanged(pagesNavigationLayout?.currentDocKey)
        onComplete()
        // The grid posted its progress before rotating: it ends after that.
        post { setProcessingActive(true) }
    }

    override fun onSelectionChanged() {}

    /** The grid's page list changed (a duplicate, move or paste ended, done or not): its progress ends too. */
    override fun onPagesChanged() {
        markChanged(pagesNavigationLayout?.currentDocKey)
        setProcessingActive(true)
    }

    override fun getPageMoveInfo(): PdfPageMovingInfo? =
        pagesNavigationLayout?.let { PdfPageMovingInfo(it.currentDocKey, it.getSelectedPageKeys()) }

    override fun showConfirmDialog(titleResId: Int, messageResId: Int, listener: ProcessingResultListener) {
        host?.showConfirmDialog(titleResId, messageResId, listener)
    }

    /** Copyright-protected sources: the action runs only once the user confirms the caution. */
    override fun requestDocumentAction(fileItemKey: String, statusPolicy: DropAction, listener: ProcessingResultListener) {
        host?.showConfirmDialog(com.belvirix.flexcilnote.edu.R.string.caustion_msg_copyright_cannot_feature_edit_action,
            com.belvirix.flexcilnote.edu.R.string.caustion_msg_copyright_cannot_feature_edit_action, listener)
    }

    /** Duplicates the selected pages of the grid's document, reporting progress to [listener]. */
    override fun requestFormattedAction(listener: ScrollListener) {
        val pages = pagesNavigationLayout ?: return
        val fileItemKey = pages.currentDocKey ?: return
        val docKey = DocumentManager.findFileItem(fileItemKey, true)?.getDocumentInfo()?.getKey() ?: fileItemKey
        markChanged(fileItemKey)
        duplicateSelectedPages(this, docKey, pages.getSelectedPageKeys(), listener)
    }

    override fun showMessage(message: String?) {
        if (message != null) setProcessingMessage(message)
    }

    override fun showProgressMessage(message: String) = showProcessingMessage(message)

    override fun onPageDocumentChanged(fileItemKey: String) = markChanged(fileItemKey)

    override fun onPagesOrientationChanged(orientation: Int, fileItemKey: String, pageKeys: List<String>) = markChanged(fileItemKey)

    /** The trash button with some pages selected: they are deleted once confirmed. */
    override fun onPageSelectionCleared() = deleteSelectedPages()

    /** Asks before removing the grid's selected pages from its document, then shows the rest. */
    private fun deleteSelectedPages() {
        val pages = pagesNavigationLayout ?: return
        val fileItemKey = pages.currentDocKey ?: return
        val docKey = DocumentManager.findFileItem(fileItemKey, true)?.getDocumentInfo()?.getKey() ?: return
        val keys = pages.getSelectedPageKeys()
        if (keys.isEmpty()) return
        showConfirmDialog(com.belvirix.flexcilnote.edu.R.string.delete, com.belvirix.flexcilnote.edu.R.string.msg_delete_page_confirm, object : ProcessingResultListener {
            override fun onStart() {}

            override fun onComplete() {
                DocumentManager.removePagesFromDocument(docKey, keys, ArrayList(), false)
                markChanged(fileItemKey)
                pages.reloadPages()
            }

            override fun onDismiss() {}
        })
    }

    /**
     * A page's add button: the add-page menu by [anchorRect]. The grid hands the plain options
     * ([app.pagemenu.AddPageListener]) or, while copied pages wait, the paste ones
     * ([bc.AddPageListener]); the menu's choices reach them under their names.
     */
    override fun showPageOptions(pageIndex: Int, anchorRect: Rect, listener: AddPageListener, fileItemKey: String?) {
        val activity = host ?: return
        val popup = activity.ballonPopupContainer?.inflateContent(com.belvirix.flexcilnote.edu.R.layout.ballon_navpages_addpage_menu_layout,
            app.control.ViewMetrics.screenSize, true) as? com.belvirix.flexcilnote.ui.ballonpopup.braronor.NavPagesAddPageMenuBallonPopupLayout ?: return
        val plain = listener as? app.pagemenu.AddPageListener
        val paste = listener as? bc.AddPageListener
        popup.fileKey = fileItemKey ?: pagesNavigationLayout?.currentDocKey
        popup.listener = object : listeners.AddPageListener {
            override fun onCreateDefaultPage() {
                WritingViewActivity.closePopupMenu(activity)
                plain?.deletePages()
                paste?.onPasteCancelled()
            }

            override fun onPastePages() {
                WritingViewActivity.closePopupMenu(activity)
                plain?.copyPages()
                paste?.onStartPaste()
            }

            override fun onTakePhoto() {
                WritingViewActivity.closePopupMenu(activity)
                plain?.onDismiss()
                paste?.onPreparePaste()
            }

            override fun onTemplateSelected(fileKey: String, templateName: String) = listener.onTemplateSelected(fileKey, templateName)

            override fun onPopupHide() = WritingViewActivity.closePopupMenu(activity)

            override fun onTemplateMore() {
                WritingViewActivity.closePopupMenu(activity)
                val key = popup.fileKey ?: return
                plain?.onPageSelected(pageIndex, key)
                paste?.onPagesOrientationChanged(pageIndex, key)
            }
        }
        // By the row of the page's "+" (halfway down its thumbnail), not the whole thumbnail: on a
        // phone a lower page's 160 px thumbnail left the menu room neither below nor above it.
        showMenu(activity, Rect(anchorRect.left, anchorRect.centerY(), anchorRect.right, anchorRect.centerY()), popup)
    }

    /**
     * The share button (PageNavSelectAllListener 2): the selected pages, written out as a PDF of
     * their own, go to the share sheet (PdfShareCallback → SharePagesRunnable); the overlay's
     * cancel button stops the export.
     */
    override fun onCloseRequested() {
        val fileItemKey = pagesNavigationLayout?.currentDocKey ?: return
        val fileItem = DocumentManager.findFileItem(fileItemKey, true) ?: return
        val pageKeys = pagesNavigationLayout?.getSelectedPageKeys() ?: return
        val cancelListener = app.braronor.callbacks.ProcessorCancelClickListener()
        showProgress(com.belvirix.flexcilnote.edu.R.string.progressing_msg_create_pdfdoc, true)
        setProcessingCancelListener(cancelListener)
        val flatten = app.pdf.settings.AppSettings.extraSettings.exportType == app.filemanager.option.ExportType.EXPORT_FLATTEN.value
        DocumentManager.exportSelectedPages(fileItemKey, pageKeys, !app.pdf.settings.AppSettings.extraSettings.isExportOptionEnabled(),
            app.braronor.callbacks.PdfShareCallback(fileItem, cancelListener, this, geometry.FileStorage.BitmapDecoder.createDocumentsDir(), pageKeys, flatten))
    }

    /** The Close button outside edit mode. */
    override fun onPageActionStarted() = close()

    override fun onActionButtonClicked() = close()

    override fun onEnableAddPageButton(enabled: Boolean) {}

    override fun getListOfAddTemplateButton(): List<TextView> = emptyList()

    /** The trash button with every page selected. */
    override fun onPageActionDone() = deleteSelectedPages()

    override fun onPageActionCanceled() = setProcessingActive(true)

    /** The back-to-files button (phones only): with the pages grid gone the files list takes the whole width. */
    override fun onPagesRefreshed() {
        pagesNavigationLayout?.visibility = View.GONE
    }
}
