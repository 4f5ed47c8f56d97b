package com.belvirix.flexcilnote.writingView

import actions.ActionListener
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.u_2
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import annotationtypes.AnnotationType
import app.writing.callbacks.PdfViewLongPressListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.ui.reddot.RedDotLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.DraggingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.GuideViewContainer
import com.belvirix.flexcilnote.writingView.writingContent.annotation.BlinkAnnotationView
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteTitleBar
import com.belvirix.flexcilnote.writingView.writingContent.scroll.PDFPageHistoryLayoutHandle
import app.document.core.DocumentManager
import app.document.core.TextCallback
import app.control.DrawingResources
import app.control.ViewMetrics
import editing.EditingState
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import gestures.ToolSelector
import app.writing.listeners.MultiTaskRunnable
import app.writing.listeners.NoOpStringCallback
import app.writing.listeners.PageSelectionListener
import app.writing.listeners.PopupNoteUpdater
import app.writing.listeners.ToolListener
import app.writing.listeners.ViewTaskRunnable
import helpers.WritingDataSource
import app.writing.listeners.WritingFragmentTask
import app.popup.ObjectMenuListener
import pdfview.PdfView
import app.audio.PlaybackControls
import app.reference.ReferenceAction
import app.reference.ReferenceList
import app.drawing3.StrokeRenderer
import scrolling.ScrollController
import selection.MultiObjectSelection
import selection.SingleObjectSelection
import session.SessionState
import app.settings.ConfigManager
import tasks.PendingTask
import app.editing.TextBoxEditorManager
import pdf.gesture.GestureListener
import undo.RemoveObjectCommand

/**
 * Hosts the writing screen. It wires the main PDF view, the popup note view and the toolbars to
 * many gesture, tool and PDF callbacks, and the inner classes below forward those callbacks to it.
 */
class WritingFragment : Fragment(), DrawingGestureHandler, ToolSelector.ToolSelectionListener,
    GestureConnectorView.MovableHitTester,
    GestureConnectorView.ThreeFingerListener, GestureConnectorView.LongpressHitTester,
    GestureListener, TextBoxEditorManager.EditorCallbacks, ActionListener, ModeChangeListener,
    PdfView.PDFViewListener, StrokeRenderer, ToolListener {

    /**
     * Reading this before it is first assigned throws.
     */
    lateinit var lastTouchPoint: PointF
    var currentPage: Int = 0

    var guideContainer: GuideViewContainer? = null

    var pdfView: AnnotationPDFView? = null
    var sideMenuButton: ImageButton? = null
    var redDotLayout: RedDotLayout? = null
    var audioPlayerContainer: AudioPlayerUIContainer? = null
    var toolbarController: PlaybackControls? = null

    var actionButton: ImageButton? = null
    var penButtonList: PenButtonListView? = null
    var previousPageButton: ImageButton? = null
    var nextPageButton: ImageButton? = null
    var eraserButton: ImageButton? = null
    var closeButton: ImageButton? = null

    var dragStarted = false
    var dragPinchActive = false
    var initialized = false
    var pendingLayout = false

    var rightLayout: LinearLayout? = null
    var bottomBar: LinearLayout? = null
    var recordingToolbar: RecordingToolbarSetLayout? = null

    val writingTouchListener = WritingTouchListener()

    var hasPendingScroll = false

    val fragmentCallback: FragmentCallback

    var blinkAnnotationView: BlinkAnnotationView? = null

    var scrollHandle: ScrollController? = null
    var popupNoteScrollHandle: ScrollController? = null
    var overlayView: View? = null
    var pageHistoryHandle: PDFPageHistoryLayoutHandle? = null
    var editingState: EditingState? = null
    var sessionState: SessionState? = null
    var pendingTask: PendingTask? = null
    var gestureListener: GestureListener? = null
    var dataSource: WritingDataSource? = null

    var popupNoteTitleBar: PopupNoteTitleBar? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null

    /**
     * Offset applied when the soft keyboard is shown.
     */
    var keyboardOffset = 0f
    var zoomScale = 1.0f
    var lowLatencySurface: LowLatencySurfaceView? = null
    var draggingSurface: DraggingSurfaceView? = null
    var editEnded: Boolean = false
    var secondaryPdfView: AnnotationPDFView? = null

    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    inner class PdfPinchListener : PdfView.PDFViewListener {

        override fun showAlert(title: String?, message: String?) {
        }

        override fun selectPage(index: Int) {
            dataSource?.selectPage(index)
        }

        override fun getDefaultRect(): Rect {
            return Rect()
        }

        override fun onDocumentPageSelected(documentKey: String, pageKey: String) {
            if (pdfView?.curDocumentKey == documentKey) {
                val pageIndex = pdfView?.pdfDocumentItem?.getPageIndex(pageKey)
                if (pageIndex != null) {
                    pdfView?.scheduleRedraw(AnnotationType.ALL, false)
                    // Only the first page selection scrolls with an animation. hasPendingScroll is
                    // set to true below on every call, so later selections jump without animating.
                    val needsMovingAnimation = !hasPendingScroll
                    pdfView?.post(MultiTaskRunnable(this@WritingFragment, pageIndex, needsMovingAnimation, 1))
                }
            }

            // This is set even when the document key does not match the main view, so a selection
            // in another document still turns off the animation for later ones.
            hasPendingScroll = true
        }

        override fun onPageScrolled(pageIndex: Int, pageSize: Int) {
        }

        override fun getDefaultScale(): Float {
            // When markerHalfWidth is set, the zoom is ignored and the scale is fixed at 1.
            if (ViewMetrics.markerHalfWidth) {
                return 1f
            }
            return zoomScale
        }

        override fun hasEditingContent(): Boolean {
            return this@WritingFragment.hasEditingContent()
        }

        override fun showPopupLoading() {
            popupNoteContainer?.progressLayout?.updateCaptureImage(null)
            popupNoteContainer?.progressLayout?.isVisible = true
        }

        override fun hidePageSliderGuide() {
            guideContainer?.pageSliderMovingGuideView?.isVisible = false
        }

        override fun clearCaches() {
            this@WritingFragment.clearCaches()
        }

        override fun onPageLayoutChanged(type: Int) {
        }

        override fun isPopupNoteHidden(): Boolean {
            // A missing container counts as hidden.
            return popupNoteContainer?.isVisible != true
        }

        override fun onPageChanged(newIndex: Int, oldIndex: Int) {
            this@WritingFragment.onPageChanged(newIndex, oldIndex)
        }

        override fun isAudioPlayerVisible(): Boolean {
            return false
        }

        override fun onLayoutReady() {
            // Posted with a 250 ms delay rather than run at once.
            popupNoteContainer?.run { postDelayed(ViewTaskRunnable(8, this), 250L) }
        }

        override fun onIdle() {
        }

        override fun onSelectionRectMasked(selectRect: RectF, maskingKey: String, pageIndex: Int) {
            if (ConfigManager.viewerSettings.isEnabled) {
                val popupNoteRect = Rect()
                getPopupNotePdfView()?.getGlobalVisibleRect(popupNoteRect)

                // The selection rect is widened by half the balloon check width on each side. With
                // a width of 40, 20 is added to the left and 20 to the right.
                val rc = RectF(
                    selectRect.left - DrawingResources.ballonMaskingCheckSize.width.toFloat() / 2f,
                    selectRect.top,
                    selectRect.right + DrawingResources.ballonMaskingCheckSize.width.toFloat() / 2f,
                    selectRect.bottom,
                )
                // This shifts the rect from popup-view coordinates to global ones and lifts it by
                // the check height, so the name popup sits above the selection.
                rc.offset(
                    popupNoteRect.left.toFloat(),
                    popupNoteRect.top - DrawingResources.ballonMaskingCheckSize.height.toFloat()
                )

                // roundOut rounds outward, so the integer rect always covers the whole float rect.
                val winId = Rect()
                rc.roundOut(winId)
                dataSource?.showNamePopup(pageIndex, winId, maskingKey)
            }
        }

        override fun canGoToPage(pageIndex: Int): Boolean {
            return this@WritingFragment.isPageMovable(pageIndex)
        }

        override fun onPopupDismissed() {
            dataSource?.dismissPopup()
        }

        override fun getVisibleTitleBar(): PopupNoteTitleBar? {
            return popupNoteTitleBar?.takeIf { it.isVisible }
        }

        override fun getLowLatencyView(): LowLatencySurfaceView? {
            return this@WritingFragment.lowLatencySurface
        }

        override fun isEditEnded(): Boolean {
            return editEnded
        }

        override fun getVisiblePopupNote(): PopupNoteContainerLayout? {
            return popupNoteContainer?.takeIf { it.isVisible }
        }

        override fun onAddObject(rcGlobal: Rect, onAddedObject: AnnotationPDFView.StickyNoteCreator) {
            (requireActivity() as? WritingViewActivity)?.showAddObjectPopup(rcGlobal, null, true, onAddedObject, NoOpStringCallback)
        }

        override fun isAudioAreaVisible(): Boolean {
            return getAudioPlayerControl()?.isVisible == true
        }

        override fun onStickerEditCancelled() {
            val activity = requireActivity()
            if (activity is WritingViewActivity) {
                if (activity.isBelraDexOpen) {
                    activity.sideContainerLayout?.stickerContainer?.cancelEdit()
                } else {
                    activity.stickerContainerLayout?.cancelEdit()
                }
            }
        }

        override fun onCleared() {
            // Clearing the view resets the zoom to 1 and resets the per-document settings.
            zoomScale = 1.0f
            ConfigManager.documentSettings.resetForDocumentChange()
        }

        override fun onScrollPage(direction: Int): Boolean {
            val pdfDocumentId = getPopupNotePdfView()?.curDocumentKey ?: return false
            // When this flag is set, moving on is blocked if there is no document item, if the
            // document is not a note or planner, or if it has reached the page limit.
            if (u_2.g) {
                val docItem = DocumentManager.getDocumentItem(pdfDocumentId)
                val fileItem = docItem?.fileItem
                // Only note or planner documents below the page limit may go on
                val isRestricted = if (docItem != null && (fileItem?.isNote() == true || fileItem?.isPlanner() == true)) {
                    docItem.getPageCount() >= DocumentManager.pageLimit
                } else {
                    true
                }
                if (isRestricted) {
                    showPageLimitPopup(null)
                    return false
                }
            }
            // A direction of zero counts as the first direction, the same as a negative one.
            val isFirst = (direction <= 0)
            // requireContext throws if the fragment is detached, so this path expects an attached
            // fragment.
            val ctx = context ?: requireContext()
            val annotationKey = DocumentManager.getAnnotationKey(direction, ctx, pdfDocumentId)

            val popupNotePdfView = getPopupNotePdfView()
            popupNotePdfView?.post(
                PopupNoteUpdater(
                    pdfDocumentId,
                    annotationKey,
                    this@WritingFragment,
                    direction
                )
            )

            // The main view is reopened only when it shows the same document as the popup note, so
            // both show the new page state.
            if (pdfView?.curDocumentKey == pdfDocumentId) {
                openDocumentKey(pdfDocumentId, null, false)
            }
            // The cache is cleared last, after the update is posted and the main view is reopened.
            if (isFirst) {
                clearDocumentCache(pdfDocumentId)
            }
            return true
        }

        override fun onDocumentOpened(oldFileKey: String?, docKey: String) {
            dataSource?.showToast(docKey)

            val title = DocumentManager.getDocumentTitle(docKey)

            popupNoteContainer?.setTitle(title)
            popupNoteContainer?.run { postDelayed(ViewTaskRunnable(8, this), 250L) }

            val context = requireContext()
            // Each opened document gets a new scroll controller for the popup note view.
            popupNoteScrollHandle = ScrollController(context, true)
            popupNoteContainer?.let { popupContainer ->
                popupContainer.popupNotePDFView?.setScrollHandle(popupNoteScrollHandle)
            }

            // A fragment task is posted 200 ms later, after the view state above has been set.
            view?.postDelayed(WritingFragmentTask(this@WritingFragment, 4), 200L)
            updatePopupNoteLayout()
        }

        override fun onPdfLoaded(pdfView: PdfView) {
            val pageCounts = pdfView.pageCounts

            dataSource?.setPageListener(pageCounts, PageSelectionListener(this@WritingFragment, pdfView))
        }

        override fun onFailure(requestCode: Int, throwable: Throwable?) {
            // The pending task is cancelled and dropped after the failure is reported, so it
            // cannot run later.
            this@WritingFragment.onFailure(requestCode, throwable)

            pendingTask?.cancel()
            pendingTask = null
        }

        override fun onTapEmpty() {
        }

        override fun postRefresh(delayMillis: Int) {
            this@WritingFragment.postRefresh(delayMillis)
        }

        override fun isTextEditing(): Boolean {
            return false
        }

        override fun pauseOtherDocuments() {
        }

        override fun onButtonLongPress(button: ImageButton?, launchPadClearBuffer: PdfViewLongPressListener) {
            val rcButton = Rect()
            // A null button leaves the rect empty, at all zeros.
            button?.getGlobalVisibleRect(rcButton)

            dataSource?.showTagPopup(rcButton, LongPressTagCallback(this@WritingFragment, launchPadClearBuffer))
        }

        override fun cancelPendingMessages() {
        }

        override fun onUriLinkClicked(uriLink: String) {
            this@WritingFragment.openHyperlink(uriLink)
        }

        override fun onPdfViewChanged(view: PdfView, enabled: Boolean) {
            this@WritingFragment.onPdfViewChanged(view, enabled)
        }

        override fun onDocumentClosed(documentKey: String) {
            popupNoteContainer?.reset()

            if (pdfView?.curDocumentKey == documentKey) {
                this@WritingFragment.updateNavigationButtons()
            }
        }

        override fun onPostEditAction(isFirst: Boolean, postEditActionInfo: ReferenceAction) {
            // The ordinal is used as the operation type. Operation 0 applies references on the
            // first pass and changes on the second, and operation 1 does the reverse. Other
            // ordinals are ignored, and so is a payload that is not a ReferenceList.
            when (postEditActionInfo.operation.ordinal) {
                0 -> {
                    val references = (postEditActionInfo.payload as? ReferenceList)?.refs ?: return
                    if (isFirst) applyReferences(references) else applyReferenceChanges(references)
                }
                1 -> {
                    val references = (postEditActionInfo.payload as? ReferenceList)?.refs ?: return
                    if (isFirst) applyReferenceChanges(references) else applyReferences(references)
                }
            }
        }
    }

    inner class ItemChangeListener : TextCallback {
        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }
    }

    inner class DeleteSelectionAction : ObjectMenuListener {
        override fun deleteSelection() {
            // The main view's selection takes precedence. The popup note view is used only when
            // the main view has no selection.
            val view = if (pdfView?.hasSelection() == true) pdfView
            else getPopupNotePdfView()?.takeIf { it.hasSelection() }
            if (view != null) {
                // Any open text box edit is finished before its object can be removed.
                if (TextBoxEditorManager.isEditing()) {
                    TextBoxEditorManager.finishEditing()
                }
                val selection = view.currentSelection
                val singleSelection = selection as? SingleObjectSelection
                if (singleSelection != null) {
                    val pdfDocumentItem = view.pdfDocumentItem ?: return
                    val pageKey = pdfDocumentItem.getPageKey(singleSelection.pageIndex) ?: return
                    // The key is copied into a new String, so the command does not hold the
                    // selection's own key instance.
                    val objectKey = String(singleSelection.selectedObject.key.toCharArray())
                    val curDocumentKey = view.curDocumentKey
                    view.executeCommand(RemoveObjectCommand(listOf(objectKey), curDocumentKey, pageKey))
                } else {
                    // A selection that is neither single nor multi deletes nothing.
                    val multiSelection = selection as? MultiObjectSelection ?: return
                    val pdfDocumentItem = view.pdfDocumentItem ?: return
                    val pageKey = pdfDocumentItem.getPageKey(multiSelection.pageIndex) ?: return
                    // All selected objects are removed by one command on the selection's page, so
                    // they undo together.
                    val objectKeys = ArrayList<String>()
                    for (selectedObject in multiSelection.selectedObjects) {
                        objectKeys.add(String(selectedObject.key.toCharArray()))
                    }
                    val curDocumentKey = view.curDocumentKey
                    view.executeCommand(RemoveObjectCommand(objectKeys, curDocumentKey, pageKey))
                }
                // Redraws only after a command has run. Each early return above skips this.
                view.refreshView("doDeleteSelection", true)
            }
        }

        override fun copyAndDelete() {
            // The copy must come first, because deleteSelection drops the selection it copies
            // from.
            copySelection(this@WritingFragment)
            deleteSelection()
        }
    }

}
