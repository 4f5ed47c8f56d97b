package com.belvirix.flexcilnote.writingView

import al.ListUtils
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.util.Log
import android.util.SizeF
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import app.control.ViewMetrics
import app.writing.listeners.CacheClearRunnable
import app.writing.listeners.FragmentStateRunnable
import app.input.ModeChangeListener
import app.writing.listeners.WritingLayoutRunnable
import app.writing.listeners.WritingViewCallbacks
import app.input.DrawingGesture
import app.drawing3.StrokeRenderer
import app.input.ToolSelectionListener
import app.popup.PopupActionListener
import app.popup.container.PopupNoteContainerListener
import app.popup.container.PopupNoteManager
import he.WritingController
import i8.DocumentAnchor
import i9.SharedListHolder
import app.document.core.TextCallback
import app.writing.listeners.ToolListener
import je.PdfView
import l1.StateController
import app.shape.AnnotationTextItem
import app.shape.TextAnnotation
import app.callbacks.GoogleTranslateSender
import app.callbacks.HiTouchSender
import app.editing.EditorCallbacks
import app.ui.callbacks.ActionListener
import app.editing.TextBoxEditorManager
import u8.PopupDisplayMode
import app.settings.ConfigManager
import app.settings.ViewStateCache
import app.audio.ViewController

class WritingFragment : Fragment(), ToolSelectionListener, DrawingGesture.Handler,
    GestureConnectorView.MovableHitTester, GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.GestureListener, ActionListener, TextBoxEditorManager.Listener, ToolListener,
    StrokeRenderer, PdfView.Listener, EditorCallbacks, ModeChangeListener {

    var pdfView: AnnotationPDFView? = null
    var writingController: WritingController? = null
    var popupNoteManager: PopupNoteManager? = null
    var stateController: StateController? = null
    var snapshotBitmap: Bitmap? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var actionButton: ImageButton? = null
    var penButtonList: PenButtonListView? = null
    var toolButtonList: ToolButtonListView? = null
    var isPendingLayout = false
    var isViewReady = false
    var dataSource: WritingViewCallbacks? = null
    var viewController: ViewController? = null
    var recordingToolbarLayout: RecordingToolbarSetLayout? = null
    var audioPlayerContainer: AudioPlayerUIContainer? = null
    var contentLayout: View? = null
    var lowLatencySurfaceView: LowLatencySurfaceView? = null
    var secondaryPdfView: AnnotationPDFView? = null
    var zoomScale = 1.0f
    val contentTouchListener = ContentTouchListener()
    lateinit var lastTouchPoint: PointF

    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) {
            this@WritingFragment.refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            this@WritingFragment.refreshToolbarLayout(false)
        }
    }

    inner class PopupNoteFragmentListener : PopupNoteContainerListener {
        override fun onPopupSplitClosed() {
            this@WritingFragment.toggleSplitPopup(0, false, true)
        }

        override fun onPopupDisplayModeChanged() {
            val toolType = ConfigManager.toolSettings.getToolType()
            // The tool type from the settings decides the mode. A floating mode only re-shows the
            // container, while any other mode reopens the split popup using the mode's value.
            if (toolType == PopupDisplayMode.FLOATING) {
                this@WritingFragment.popupNoteContainer?.setVisibleWithAnimation(true)
            } else {
                this@WritingFragment.toggleSplitPopup(toolType.value, true, false)
            }
        }

        override fun onPopupShown() {
            this@WritingFragment.view?.post(FragmentStateRunnable(this@WritingFragment, 4))
        }

        override fun onPopupPageChanged() {
            this@WritingFragment.updatePopupNoteIcon()
            val displayIdx = this@WritingFragment.pdfView?.getDisplayPageIndexes()

            // A relayout is posted only if at least one page index reported by the main view
            // passes isPageDisplayed. An empty or null index list leaves the layout untouched.
            val isHitInDisplayRect = displayIdx?.any { index ->
                this@WritingFragment.isPageDisplayed(index)
            } ?: false

            if (isHitInDisplayRect) {
                this@WritingFragment.pdfView?.post(WritingLayoutRunnable(this@WritingFragment, 7))
            }
        }

        /**
         * Falls back to the available screen height while the content layout is null.
         */
        override fun getPopupHeight(): Int {
            val contentHeight = this@WritingFragment.contentLayout?.getHeight()
            return contentHeight
                ?: ViewMetrics.getAvailableHeight()
        }

        override fun isEditable(): Boolean {
            // Any null along the way, including a missing dataSource, counts as not editable.
            val isEditable = dataSource?.isEditable() == true

            return isEditable
        }

        override fun onTextPopupRequested(rect: Rect, p1: String?) {
            // A visible text box editor is detached and selections are cleared before the text
            // popup is shown, so the popup never opens over an active edit or selection.
            if (TextBoxEditorManager.isVisible()) {
                TextBoxEditorManager.detachEditor()
            }
            this@WritingFragment.clearSelections()
            this@WritingFragment.dataSource?.showTextPopup(rect, p1)
        }

        override fun onPopupIconUpdate() {
            this@WritingFragment.updatePopupNoteIcon()
        }

        override fun onPopupDismissed() {
            // The cache clear is delayed rather than run immediately, so it happens after the
            // dismissal has been handled.
            this@WritingFragment.view?.postDelayed(CacheClearRunnable(0), 250L)
        }

        override fun onPopupSave(p0: String?, bookMark: String?) {
            // The same teardown runs before opening the file, so no editor or selection carries
            // over into the newly opened document.
            if (TextBoxEditorManager.isVisible()) {
                TextBoxEditorManager.detachEditor()
            }
            this@WritingFragment.clearSelections()
            this@WritingFragment.dataSource?.openFile(p0, bookMark, true)
        }

        override fun onPopupDocumentChanged() {
            // Returns without reopening anything when there is no popup PDF view or it has no
            // current document key.
            val pdfViewInstance = this@WritingFragment.popupNoteContainer?.getPopupNotePDFView() ?: return
            val curDocumentKey = pdfViewInstance.getCurDocumentKey() ?: return
            val currentPage = this@WritingFragment.popupNoteContainer?.getPopupNotePDFView()?.getCurrentPage()

            val viewState = ViewStateCache.findState(curDocumentKey, false)
            // The cached primary state for this document is dropped only when its page differs
            // from the popup's current page. This lets the reopen below use currentPage instead of
            // the stale cached page.
            if (viewState != null && currentPage != null && viewState.pageIndex != currentPage) {
                ViewStateCache.primaryStates.firstOrNull { state -> state.documentKey == curDocumentKey }?.let { state -> ViewStateCache.primaryStates.remove(state) }
            }

            this@WritingFragment.openDocumentByKey(curDocumentKey, currentPage, null, false)
        }

        override fun setupListener() {
            this@WritingFragment.popupNoteContainer?.setListener(SidePageDragListener(null))
        }
    }

    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            this@WritingFragment.layoutSplitPopupNote(false)
        }
    }

    inner class PdfPinchListener : PdfView.Listener {
        override fun onScaleAroundPivot(scaleFactor: Float, pivot: PointF) {
            // Pinch resizing applies only to the floating popup. In split mode the gesture is
            // ignored, so neither zoomScale nor the stored page size changes.
            if (this@WritingFragment.isSplitPopupMode()) return

            // The running zoom product is kept even though the page size below is computed from
            // the clamped size times this single step's factor.
            this@WritingFragment.zoomScale *= scaleFactor

            // The width is clamped to between a third of the screen width and the full screen
            // width, and the height follows the unclamped aspect ratio. For example, on a
            // 1200-wide screen, a 300×400 page pinched by 1.2 gives 360×480, which is below the
            // 400 minimum and so becomes 400×533.33.
            val clampedPageSize = ConfigManager.getClampedPageSize()
            val newWidth = clampedPageSize.width * scaleFactor
            val newHeight = clampedPageSize.height * scaleFactor
            val aspectRatio = newHeight / newWidth

            val minWidth = ViewMetrics.screenSize.width / 3f
            val maxWidth = ViewMetrics.screenSize.width

            var clampedWidth = newWidth
            var clampedHeight = newHeight

            if (clampedWidth < minWidth) {
                clampedWidth = minWidth
                clampedHeight = minWidth * aspectRatio
            } else if (clampedWidth > maxWidth) {
                clampedWidth = maxWidth
                clampedHeight = maxWidth * aspectRatio
            }

            // Offset fixing is turned off before the new size is stored so that refreshLayout
            // resizes the popup page without pinning its previous offset.
            this@WritingFragment.popupNoteContainer?.getPopupNotePDFView()?.setFixOffsetOnSizing(false)
            ConfigManager.toolSettings.setPageSize(SizeF(clampedWidth, clampedHeight))
            this@WritingFragment.popupNoteContainer?.refreshLayout()
        }

        override fun onRangeChanged(min: Int, max: Int, step: Int) {
            this@WritingFragment.showPageSliderGuide(min, max, step)
        }
    }

    inner class TextSelectionActions : PopupActionListener {
        override fun addHighlight(color: Int) {
            val fragment = this@WritingFragment
            // The main view's selection wins. The popup note view is used only when the main view
            // has no selection. If neither has one, the call does nothing.
            val targetView = if (fragment.pdfView?.hasSelection() == true) {
                fragment.pdfView ?: return
            } else {
                if (fragment.getPopupNotePdfView()?.hasSelection() != true) return
                fragment.getPopupNotePdfView() ?: return
            }
            targetView.addHighlightFromSelection(color)
        }

        override fun addMasking(colorId: Int) {
            val fragment = this@WritingFragment
            val targetView = if (fragment.pdfView?.hasSelection() == true) {
                fragment.pdfView ?: return
            } else {
                if (fragment.getPopupNotePdfView()?.hasSelection() != true) return
                fragment.getPopupNotePdfView() ?: return
            }
            targetView.addMaskingFromSelection(colorId)
        }

        override fun applyHighlight(alpha: Float, color: Int, tag: Int) {
            val fragment = this@WritingFragment
            val targetView = if (fragment.pdfView?.hasSelection() == true) {
                fragment.pdfView ?: return
            } else {
                if (fragment.getPopupNotePdfView()?.hasSelection() != true) return
                fragment.getPopupNotePdfView() ?: return
            }
            targetView.applySelectionHighlight(alpha, color, tag)
        }

        override fun addOutline() {
            val pdfViewInstance = this@WritingFragment.secondaryPdfView

            // Uses the first text of a selected text annotation, otherwise the selected text.
            val anchor: DocumentAnchor? = run {
                if (pdfViewInstance == null) return@run null
                val textItem = pdfViewInstance.selectedAnnotation as? AnnotationTextItem
                if (textItem != null) {
                    val firstText = ListUtils.firstOf(textItem.textItems) as TextAnnotation?
                    if (firstText != null) {
                        val id = firstText.pageIndex
                        var annotationText = firstText.getContentText()
                        // Text longer than 128 characters keeps only its first 127 characters. For
                        // example, 200 characters become 127. An empty result adds no outline.
                        if (annotationText.length > 128) {
                            annotationText = annotationText.substring(0, 127)
                        }
                        if (annotationText.isNotEmpty()) {
                            // A text annotation that yields text returns here with its own page
                            // index. If its text is empty, the code falls through to the plain
                            // selection path.
                            return@run pdfViewInstance.getPdfDocumentItem()?.addOutline(annotationText, id)
                        }
                    }
                }
                // The selection path still needs a selected annotation, because its page index is
                // the page the outline points to.
                val selected = pdfViewInstance.selectedAnnotation ?: return@run null
                val pageIndex = selected.pageIndex
                val textInSelection = pdfViewInstance.getTextInSelection()

                if (textInSelection != null && textInSelection.isNotEmpty()) {
                    val finalText = if (textInSelection.length > 128) textInSelection.substring(0, 127) else textInSelection
                    if (finalText.isNotEmpty()) {
                        pdfViewInstance.getPdfDocumentItem()?.addOutline(finalText, pageIndex)
                    } else null
                } else null
            }

            if (anchor != null) {
                // The activity is notified only when the acting view is the main document view,
                // not the popup one.
                if (this@WritingFragment.secondaryPdfView == this@WritingFragment.pdfView) {
                    val activity = this@WritingFragment.activity as? WritingViewActivity
                    activity?.onOutlineAdded()
                }

                // The side panel is refreshed only when the acting view shows the document the
                // activity holds. An existing outline with the same key is selected. Otherwise, or
                // when the outlines are unavailable, the list is reloaded.
                if (this@WritingFragment.getActivityDataHolder()?.getDocumentId() == this@WritingFragment.secondaryPdfView?.getCurDocumentKey()) {
                    val dataHolder = this@WritingFragment.getActivityDataHolder()
                    if (dataHolder != null) {
                        val key = anchor.key()
                        if (key != null) {
                            val outlines = dataHolder.documentItemRef?.get()?.outlines
                            if (outlines != null) {
                                val id = outlines.indexOfFirst { pdfOutlineItem -> pdfOutlineItem?.key() == key }
                                if (id >= 0) {
                                    dataHolder.outlineListener?.selectOutline(key)
                                } else {
                                    dataHolder.outlineListener?.reloadOutlines()
                                }
                            } else {
                                dataHolder.outlineListener?.reloadOutlines()
                            }
                        }
                    }
                }
                Toast.makeText(this@WritingFragment.context, com.belvirix.flexcilnote.edu.R.string.msg_outline_added, Toast.LENGTH_SHORT).show()
            }

            // Selections are cleared on every path, including when nothing was added.
            this@WritingFragment.clearSelections()
        }

        override fun addBookmark() {
            val item = this@WritingFragment.secondaryPdfView

            // Uses the first text of a selected text annotation, otherwise the selected text.
            val anchor: DocumentAnchor? = run {
                if (item == null) return@run null
                val textItem = item.selectedAnnotation as? AnnotationTextItem
                if (textItem != null) {
                    val firstText = ListUtils.firstOf(textItem.textItems) as TextAnnotation?
                    if (firstText != null) {
                        val a = firstText.pageIndex
                        val annotationText = firstText.getContentText()
                        // This uses the same limit as outlines: more than 128 characters keeps the
                        // first 127.
                        val finalText = if (annotationText.length > 128) annotationText.substring(0, 127) else annotationText
                        if (finalText.isNotEmpty()) {
                            return@run item.addBookmark(finalText, a)
                        }
                    }
                }
                val selected = item.selectedAnnotation ?: return@run null
                val a = selected.pageIndex
                val textInSelection = item.getTextInSelection()

                if (textInSelection != null && textInSelection.isNotEmpty()) {
                    val finalText = if (textInSelection.length > 128) textInSelection.substring(0, 127) else textInSelection
                    if (finalText.isNotEmpty()) {
                        item.addBookmark(finalText, a)
                    } else null
                } else null
            }

            if (anchor != null) {
                if (this@WritingFragment.secondaryPdfView == this@WritingFragment.pdfView) {
                    val activity = this@WritingFragment.activity as? WritingViewActivity
                    activity?.onBookmarkAdded()
                }

                // The bookmark is selected in the activity only when the acting view shows the
                // activity's document.
                if (this@WritingFragment.getActivityDataHolder()?.getDocumentId() == this@WritingFragment.secondaryPdfView?.getCurDocumentKey()) {
                    this@WritingFragment.getActivityDataHolder()?.selectByUri(anchor.key())
                }
                Toast.makeText(this@WritingFragment.context, com.belvirix.flexcilnote.edu.R.string.msg_bookmark_added, Toast.LENGTH_SHORT).show()
            }

            this@WritingFragment.clearSelections()
        }

        override fun sendToActivity() {
            val pdfViewInstance = this@WritingFragment.secondaryPdfView
            var textInSelection = pdfViewInstance?.getTextInSelection()
            // Only restricted content is shortened. More than 128 characters keeps the first 127.
            // Unrestricted text is forwarded whole, and it may be null.
            val isContentRestricted = this@WritingFragment.secondaryPdfView?.getCopyrightContentPolicy()?.restricted == true

            // The text is read before clearSelections runs, since clearing would otherwise drop
            // the selection being forwarded.
            if (isContentRestricted && textInSelection != null && textInSelection.length > 128) {
                textInSelection = textInSelection.substring(0, 127)
            }
            this@WritingFragment.clearSelections()
            WritingFragment.forwardToActivity(this@WritingFragment, textInSelection)
        }

        override fun isCopyrighted(): Boolean {
            return this@WritingFragment.secondaryPdfView?.getCopyrightContentPolicy()?.restricted == true
        }

        override fun shareText() {
            val pdfViewInstance = this@WritingFragment.secondaryPdfView
            // A missing view or selection is sent as an empty string, not skipped.
            val textInSelection = pdfViewInstance?.getTextInSelection() ?: ""

            // The sender is chosen on each call from the shared setting.
            val activeSender = if (SharedListHolder.isHiTouchEnabled()) {
                HiTouchSender(this@WritingFragment.requireActivity())
            } else {
                GoogleTranslateSender(this@WritingFragment.requireActivity())
            }

            activeSender.onResult(textInSelection)
            this@WritingFragment.clearSelections()
        }

        override fun copyText() {
            val pdfViewInstance = this@WritingFragment.secondaryPdfView
            val isContentRestricted = pdfViewInstance?.getCopyrightContentPolicy()?.restricted == true

            // Restricted content is never copied. In that case only the selection is cleared, with
            // no toast or log.
            if (!isContentRestricted) {
                val textInSelection = this@WritingFragment.secondaryPdfView?.getTextInSelection()
                // Null or empty selections log a warning instead of touching the clipboard.
                if (textInSelection != null && textInSelection.isNotEmpty()) {
                    val clipboardObject = this@WritingFragment.context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    if (clipboardObject != null) {
                        val clip = ClipData.newPlainText("Text", textInSelection)
                        clipboardObject.setPrimaryClip(clip)
                        Toast.makeText(this@WritingFragment.context, com.belvirix.flexcilnote.edu.R.string.msg_copied_text, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Log.w("warning", "selection text is empty")
                }
            }
            this@WritingFragment.clearSelections()
        }
    }

    companion object
}
