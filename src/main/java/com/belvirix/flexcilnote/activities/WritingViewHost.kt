package com.belvirix.flexcilnote.activities

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import app.bookmark.AudioBookmarkSync
import app.callback2.NameValidator
import app.callbacks2.ProcessingResultListener
import app.editing.TextBoxEditorManager
import app.fileimport.FileImportCallback
import app.modal.ModalCallback
import app.writing.listeners.DocTabCallback
import app.writing.listeners.PageSelectionListener
import app.writing.listeners.WritingViewCallbacks
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.writingView.ColorPickerOption

/**
 * WritingFragment's dataSource: what the editor asks of its activity. It hosts the page
 * navigator (PDFFilesNavigationContainerMain), inflated into the activity's root on first use.
 * The popups the fragment asks for whose layouts no class in the tree shows yet are left to the
 * activity's popup container owner (see the report of issue 25).
 */
internal class WritingViewHost(private val activity: WritingViewActivity) : WritingViewCallbacks {

    private var navigator: PDFFilesNavigationContainerMain? = null

    /** The navigator, inflated over the editor the first time it is asked for. */
    fun getNavigator(): PDFFilesNavigationContainerMain {
        navigator?.let { return it }
        val root = activity.rootContainer!!
        val nav = LayoutInflater.from(activity).inflate(R.layout.writing_pdfnavigation_container, root, false)
            as PDFFilesNavigationContainerMain
        // Above the fragment and side panel, below the popups and progress overlay.
        root.addView(nav, root.indexOfChild(activity.ballonPopupContainer).coerceAtLeast(0))
        navigator = nav
        return nav
    }

    /**
     * Called with a page key by the navigator button (shows the navigator on [fileKey] and its
     * page), and without one each time the fragment opens a document: then an open navigator
     * follows the document.
     */
    override fun openFile(fileKey: String?, pageKey: String?, animated: Boolean) {
        if (pageKey == null && navigator?.visibility != View.VISIBLE) return
        val nav = getNavigator()
        nav.filesNavigationLayout?.setCurrentSelectedItem(fileKey, true, false)
        nav.pagesNavigationLayout?.loadDocument(fileKey, false)
        if (nav.visibility != View.VISIBLE) {
            nav.alpha = if (animated) 0f else 1f
            nav.visibility = View.VISIBLE
            if (animated) nav.animate().alpha(1f).start()
        }
    }

    /** The file dialog is the navigator's files list: picking a document there opens it. */
    override fun showDialog(title: String?, message: String?, cancelable: Boolean, modalCallback: ModalCallback?) {
        modalCallback?.onOpen()
        openFile(message ?: activity.writingFragment?.pdfView?.curFileItemKey, activity.writingFragment?.pdfView?.getCurPageKey() ?: "", true)
    }

    override fun showMessage(message: String) = showToast(message)

    override fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /** "Editable" is asked as whether the side panel is open (the toolbar shifts by its width). */
    override fun isEditable(): Boolean = activity.isSideMenuOpened()

    /** The left panel (web view) has no button shown, so it is never open. */
    override fun isPenMode(): Boolean = false

    override fun dismissPopup() = WritingViewActivity.closePopupMenu(activity)

    override fun selectPage(pageIndex: Int) = activity.moveToPage(pageIndex, true, false)

    override fun getCurrentPage(): Int? = activity.writingFragment?.pdfView?.currentPage

    override fun refresh() = activity.updateLayout()

    /** The add-pen button asks with index -1 (a new pen): the pen edit menu under the button. */
    override fun showPageMenu(pageIndex: Int, rect: Rect) = activity.showPenEditMenu(pageIndex, rect)

    /** The sticker tool tapped again: the sticker packs, on the side panel's sticker page. */
    override fun showStickerMenu(rect: Rect) {
        activity.sideContainer?.visibility = View.VISIBLE
        activity.sideContainer?.setMode(app.belradex.SideMode.STICKERPACK, true)
        activity.onSideMenuShown()
    }

    /** The audio list's delete action: confirming runs [itemListener]'s onComplete (the removal). */
    override fun setItemListener(itemListener: ProcessingResultListener) =
        activity.showConfirmDialog(R.string.delete, R.string.trash_delete_msg, itemListener)

    /** The text box being edited: its colour goes to the keyboard menu's colour button. */
    override fun setOnClick(editStyleInfo: TextBoxEditorManager.EditStyleInfo?) {
        editStyleInfo?.let { activity.getKeyboardMenu()?.setFontColor(it.jstyle.getColorInt()) }
    }

    // ---- popups not hosted yet: no layout in the tree shows them (see the class comment) ----

    override fun showAnchorPopup(anchor: View?, rect: Rect) {}
    override fun setToolbarVisible(visible: Boolean) {}
    override fun showTextPopup(rect: Rect, text: String?) {}
    override fun showPenPopup(rect: Rect, color: Int, favorite: Boolean, thickness: Float, highlighter: Boolean, fixedWidth: Boolean, popupListener: BallonPopupContainer.PopupListener?, changeListener: CustomColorChangeLayout.ChangeListener?) {}
    override fun showColorPopup(rect: Rect, color: Int, fillColor: Int, strokeColor: Int, showFill: Boolean, showStroke: Boolean, showOpacity: Boolean, showWidth: Boolean, width: Float, lineStyle: Int, arrowStyle: Int, colorPickerOption: ColorPickerOption?) {}
    override fun showImagePopup(rect: Rect, bitmap: Bitmap, onResult: Function2<Int, Boolean, Unit>) {}
    override fun showImagePopup(pageIndex: Int, rect: Rect, maskingKey: String?) {}
    override fun showShapePopup(rect: Rect, fillAlpha: Int, fillColor: Int, lineColor: Int, showOpacity: Boolean, showLineWidth: Boolean, showLineType: Boolean, showColorPicker: Boolean, lineWidth: Float, opacity: Int, textColor: Int, colorPickerOption: ColorPickerOption?) {}
    override fun showMenu(rect: Rect) {}
    override fun setSyncInfo(bookmarkListener: NameValidator?, audioBookmarkSync: AudioBookmarkSync) {}
    override fun showTagPopup(rect: Rect, fileImportCallback: FileImportCallback?) {}
    override fun showSearchPopup(rect: Rect) {}
    override fun setSelectedTags(tags: MutableSet<String>) {}
    override fun showSharePopup(rect: Rect) {}
    override fun setPageListener(pageIndex: Int, pageSelectionListener: PageSelectionListener?) {}
    override fun showNamePopup(pageIndex: Int, rect: Rect, name: String) {}
    override fun showPastePopup(rect: Rect) {}
    override fun setItems(items: MutableList<String>) {}
    override fun showCopyPopup(rect: Rect) {}
    override fun showDeletePopup(rect: Rect) {}
    override fun showLinkPopup(rect: Rect) {}
    override fun showSelectionPopup(rect: Rect, multiple: Boolean, docTabCallback: DocTabCallback) {}
}
