package com.belvirix.flexcilnote.writingView

import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.doctabbar.DocTabListViewLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.toolbar.pentool.DraggableToobarImageButton
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.GuideViewContainer
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteGripperHandle
import annotation.AnnotationType
import callbacks.ActionListener
import config.GestureSettings
import core.AppEnvironment
import display.PopupNoteDisplayMode
import app.document.core.RecentDocuments
import app.document.core.TextCallback
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditorManager
import pdf.gesture.GestureListener
import helper.WritingHelper
import history.UndoAction
import history.UndoStack
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import input.ToolSelector
import app.annotation.selection.MultipleObjectSelectionInfo
import pdfview.PdfView
import writing.pen.PenManager
import writing.pen.ToolState
import selection.SelectionController
import app.settings.ConfigManager
import sync.DocumentReloadTask
import sync.FeatureFlags
import app.writing.listeners.FragmentStateRunnable
import app.writing.listeners.MultiTaskRunnable
import app.writing.listeners.ToolListener
import app.writing.listeners.WritingLayoutRunnable
import app.writing.listeners.WritingViewCallbacks
import app.writing.listeners.WritingVisibilityRunnable
import java.lang.ref.WeakReference

class WritingFragment : Fragment(),
    DrawingGestureHandler,
    ToolSelector.ToolSelectionListener,
    GestureConnectorView.MovableHitTester,
    GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.LongpressHitTester,
    GestureListener,
    TextBoxEditorManager.EditorCallbacks,
    ActionListener,
    ModeChangeListener,
    PdfView.PDFViewListener,
    StrokeRenderer,
    ToolListener {

    lateinit var callbackHandler: TagPopupListener
    var dataSource: WritingViewCallbacks? = null
    var active: Boolean = false
    lateinit var editMode: ObjectEditMode
    lateinit var lastTouchPoint: PointF
    var guideContainer: GuideViewContainer? = null
    var drawingSurface: HenaDrawingSurfaceView? = null
    var pdfView: AnnotationPDFView? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var gripperHandle: PopupNoteGripperHandle? = null
    var dividerView: View? = null
    var writingHelper: WritingHelper? = null
    var gestureSettings: GestureSettings? = null
    var gestureListener: GestureListener? = null
    var hasPendingScroll: Boolean = false
    var isScrolling: Boolean = false
    var draggableButton: DraggableToobarImageButton? = null
    var toolButtonList: ToolButtonListView? = null
    var penButtonList: PenButtonListView? = null
    var docTabList: DocTabListViewLayout? = null
    var imageButton: ImageButton? = null
    var closeButton: ImageButton? = null
    var eraserButton: ImageButton? = null
    var isAttached: Boolean = false
    var floatingToolContainer: FloatingToolContainer? = null
    lateinit var actionHistory: UndoStack

    enum class ObjectEditMode {
        NONE, DRAG_OBJECT_SELECTION, MOVING_OBJECT, RESIZING_LT, RESIZING_LB, RESIZING_RT, RESIZING_RB,
        ROTATE_OBJECT, RESIZING_L, RESIZING_T, RESIZING_R, RESIZING_B,
        SIDES_CONTROL, LINE_START, LINE_END, LINE_CONTROL
    }

    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    fun applyViewVisibility(v: View?, reverseVisibleIfHasSelection: Boolean) {
        // When all annotations are hidden the view goes fullscreen instead of showing any tool
        // menu.
        if (ConfigManager.isHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        if (reverseVisibleIfHasSelection) {
            if (v != null) {
                val rc = Rect()
                v.getGlobalVisibleRect(rc)
                dataSource?.showMenu(rc)
            }
        } else {
            // Without a view or outside lasso mode this selects the lasso tool; a second tap while
            // in lasso mode opens its menu at the button.
            if (v == null || !PenManager.isLasoMode()) {
                PenManager.selectLasoTool()
            } else {
                val rc = Rect()
                v.getGlobalVisibleRect(rc)
                dataSource?.showMenu(rc)
            }
        }
        if (!ConfigManager.isPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.let { it.updateMoreButton() }
        }
    }

    fun toggleSplitPopup(popupMode: Int, resetScroll: Boolean, resetSplitSize: Boolean) {
        val popupContainer = popupNoteContainer ?: return
        val lp = popupContainer.layoutParams as FrameLayout.LayoutParams
        // With resetScroll false the split mode is left: the popup returns to its default height,
        // the gripper slides out and layout is rerun after 200 ms.
        if (!resetScroll) {
            popupNoteContainer?.setSplitPopupMode(false)
            lp.height = resources.getDimension(R.dimen.popupnote_default_height).toInt()
            popupNoteContainer!!.layoutParams = lp
            popupNoteContainer!!.requestLayout()
            gripperHandle?.let { gripper ->
                gripper.startAnimation(AnimationUtils.loadAnimation(gripper.context, R.anim.anim_hideview_slidedown))
                gripper.visibility = View.GONE
            }
            view?.postDelayed(WritingLayoutRunnable(this, 0), 200L)
        } else {
            // Before entering split mode, a popup note with no PDF view first loads its pending
            // document if none is set, then builds the view from it.
            val pdfViewNull = popupNoteContainer?.pdfView?.pdfView == null
            if (pdfViewNull) {
                popupNoteContainer?.let { container ->
                    // Load the pending document first when the popup note has none yet
                    if (container.pendingDocument == null) {
                        val cb = container.documentLoader
                        cb?.load()
                    }
                    container.pdfView?.initPdfView(container.pendingDocument)
                }
            }
            popupNoteContainer?.setSplitPopupMode(true)
            // Visibility is applied after 100 ms so the split mode change can take effect first.
            view?.postDelayed(WritingVisibilityRunnable(this, popupMode, resetSplitSize), 100L)
        }
    }

    override fun onAnnotationPageUpdated(page: Int?) {
        updateAnnotationView(page)
    }

    fun updateToolMode() {
        if (ConfigManager.isHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        // Any non-pen tool switches back to the active pen and into gesture mode.
        if (PenManager.isLasoMode() || PenManager.isInsertMode() || PenManager.isEraserMode() || PenManager.isLaserMode() || PenManager.isShapeMode()) {
            PenManager.selectPen(ToolState.activeIndex, true)
            toggleGestureMode()
            return
        }
        if (ConfigManager.isGestureMode() && PenManager.isPenMode()) {
            // The inner check is always true here, so this branch always calls togglePenMode.
            if (ConfigManager.isGestureMode()) togglePenMode() else toggleGestureMode()
            return
        }
        if (!ConfigManager.isPenMode()) {
            togglePenMode()
        } else {
            toggleGestureMode()
        }
    }

    fun showSideMenu() {
        // The scroll flag is set before the side menu opens; the delayed state runnable handles it
        // after 250 ms.
        isScrolling = true
        view?.postDelayed(FragmentStateRunnable(this, 3), 250L)
        val activity = activity as? WritingViewActivity
        activity?.onSideMenuShown()
    }

    override fun startFling(ev: Context?, pt1: PointF, pt2: PointF, fx: Float, fy: Float): Boolean {
        // Flings are ignored while an object is being selected, moved, resized or rotated.
        if (editMode != ObjectEditMode.NONE) return false
        return gestureListener?.startFling(ev, pt1, pt2, fx, fy) ?: false
    }

    fun enableStickerMode(v: View?) {
        drawingSurface?.clearCanvas("changeStickerMode")
        PenManager.selectStickerTool(true)
        if (PenManager.isStickerMode()) {
            val rc = Rect()
            v?.getGlobalVisibleRect(rc)
            dataSource?.showStickerMenu(rc)
        }
        if (!ConfigManager.isPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    fun openHyperlink(link: String) {
        val ctx = requireContext()
        val uri = Uri.parse(link)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Links with no activity to open them are logged and ignored instead of throwing.
        if (intent.resolveActivity(ctx.packageManager) != null) {
            ctx.startActivity(intent)
        } else {
            Log.w("Hyperlink", "No activity found for URI: $link")
        }
    }

    override fun onDocumentPageSelected(documentKey: String, pageKey: String) {
        val popupPdf = getPopupNotePdfView()
        // The popup note is redrawn and scrolled only when it is visible and already shows the
        // selected document.
        if (isPopupNoteVisible() && popupPdf != null && popupPdf.curDocumentKey == documentKey) {
            val pageIndex = popupPdf.pdfDocumentItem?.getPageIndex(pageKey)
            pageIndex?.let { pageIndex ->
                popupPdf.scheduleRedraw(AnnotationType.ALL, false)
                val hasScroll = hasPendingScroll
                popupPdf.post(MultiTaskRunnable(this, pageIndex, hasScroll, 0))
            }
        }
        // The pending-scroll flag is consumed by this selection whether or not the popup note
        // showed the document.
        hasPendingScroll = false
        val reloadScheduler = FeatureFlags.reloadScheduler
        val ctx = context
        // Any reload scheduled by an earlier page selection is cancelled and its context dropped
        // before a new one is queued, so at most one reload task is pending at a time.
        reloadScheduler.contextRef = WeakReference<Context>(null)
        reloadScheduler.handler?.removeCallbacksAndMessages(null)
        reloadScheduler.handler = null
        // Scheduling is only done from the main thread
        if (ctx != null && ctx.mainLooper.isCurrentThread) {
            reloadScheduler.contextRef = WeakReference(ctx)
            reloadScheduler.handler = Handler(ctx.mainLooper).also {
                it.postDelayed(DocumentReloadTask(reloadScheduler, documentKey), reloadScheduler.delayMillis)
            }
        }
    }

    override fun onPageChanged(newPage: Int, oldPage: Int) {
        // An old page of -1 means there was no previous page, so nothing is recorded.
        if (oldPage == -1) return
        var shouldRecord = false
        val oldAction = UndoAction(oldPage + 1)
        val newAction = UndoAction(newPage + 1)
        // Only pages that differ from the top of the history are pushed; a recorded move clears the redo list
        if (newPage + 1 != oldPage + 1) {
            val undoActions = actionHistory.undoActions
            shouldRecord = true
            // With an empty history both the starting page and the destination are pushed, so the
            // first undo has a page to return to.
            if (undoActions.size < 1) {
                undoActions.push(oldAction)
                undoActions.push(newAction)
            } else {
                try {
                    // Each push is compared against the current top, so a move from page 3 to 4
                    // after a move from 2 to 3 pushes only 4, keeping the stack free of adjacent
                    // duplicates.
                    if (oldPage + 1 != undoActions[undoActions.size - 1].page) {
                        undoActions.push(oldAction)
                    }
                    if (newPage + 1 != undoActions[undoActions.size - 1].page) {
                        undoActions.push(newAction)
                    }
                } catch (e: ArrayIndexOutOfBoundsException) {
                    e.printStackTrace()
                    shouldRecord = false
                }
            }
            // Recording a new move invalidates any pages that were undone, so the redo list is
            // emptied only after a successful push.
            if (shouldRecord) {
                actionHistory.redoActions.clear()
            }
        }
        // After a recorded move the view is set back to the old page; a failed read of the stack
        // top leaves the view where it is.
        if (shouldRecord) {
            pdfView?.pageController?.setCurrentPage(oldPage)
        }
    }

    fun updateSelectionPopupMenu() {
        val popupPdf = getPopupNotePdfView()
        var containsRefinedContent = false
        var selectionRect: RectF? = null
        if (popupPdf != null && popupPdf.hasSelection()) {
            // The popup note selection takes precedence over the main view; both split and
            // floating branches read the same values.
            val selectionType = getPopupNotePdfView()?.selectionType ?: SelectionController.SelectionType.NONE
            if (selectionType != SelectionController.SelectionType.NONE) {
                val typeInfo: MultipleObjectSelectionInfo?
                if (isSplitPopupNote()) {
                    typeInfo = getPopupNotePdfView()?.multiSelectionObjectTypeInfo
                    getPopupNotePdfView()?.let { containsRefinedContent = it.selectionObjectContainRefunedContent }
                    getPopupNotePdfView()?.let { selectionRect = it.selectionGlobalRectForPopupMenu }
                } else {
                    typeInfo = getPopupNotePdfView()?.multiSelectionObjectTypeInfo
                    getPopupNotePdfView()?.let { containsRefinedContent = it.selectionObjectContainRefunedContent }
                    getPopupNotePdfView()?.let { selectionRect = it.selectionGlobalRectForPopupMenu }
                }
                showSelectionPopupMenu(selectionType, selectionRect, typeInfo, containsRefinedContent)
                return
            }
        }
        val mainPdf = pdfView
        if (mainPdf != null && mainPdf.hasSelection()) {
            val selectionType = pdfView?.selectionType ?: SelectionController.SelectionType.NONE
            if (selectionType != SelectionController.SelectionType.NONE) {
                val typeInfo = pdfView?.multiSelectionObjectTypeInfo
                // Values missing from the main view fall back to those gathered from the popup
                // note.
                val containsRefined = pdfView?.selectionObjectContainRefunedContent ?: containsRefinedContent
                val rect = pdfView?.let { it.selectionGlobalRectForPopupMenu } ?: selectionRect
                showSelectionPopupMenu(selectionType, rect, typeInfo, containsRefined)
                return
            }
        }
        // With no selection in either view the menu is hidden.
        hideSelectionPopupMenu(true)
    }

    fun recordPageMove(page: Int) {
        val view = pdfView
        // Page moves reported while the view is switching pages are not recorded.
        if (view != null && view.isPageSwitching) {
            return
        }
        if (view != null) {
            onPageChanged(page, view.currentSelectedPage)
        }
    }

    override fun onThreeFingerFling(startX: Float, endX: Float, velocityX: Float, velocityY: Float): Boolean {
        // A fling counts as vertical only when the vertical speed is more than two thirds of the
        // horizontal one; for example a horizontal speed of 3000 with a vertical speed of 1800
        // passes, since 3000 is not more than 1.5 × 1800 = 2700.
        if (Math.abs(velocityX) > Math.abs(velocityY) * 1.5f) {
            return false
        }
        drawingSurface?.clearCanvas("onThreeFingerFling")
        if (isPopupNoteVisible() && !isSplitPopupNote()) {
            // A downward swipe faster than 1500 hides a floating popup note; an upward swipe
            // faster than 1500 opens it. Slower flings are still consumed.
            if (velocityY > 1500) {
                popupNoteContainer?.setVisibleWithAnimation(false)
            }
        } else if (velocityY < -1500) {
            // The popup is centred horizontally on the swipe: with startX 100, endX 700 and a
            // popup width 400, x = (600 - 400) / 2 + 100 = 200.
            var x = (Math.abs(endX - startX) - ConfigManager.getPopupNoteSize().width) / 2 + startX
            val y: Float
            // In layout modes up to 1 the popup is pinned to the left edge at the container
            // height, or half the screen height when there is no container.
            if (AppEnvironment.layoutMode > 1) {
                y = ConfigManager.getPopupNotePosition().y
            } else {
                y = popupNoteContainer?.height?.toFloat() ?: (AppEnvironment.screenSize.height / 2.0f)
                x = 0.0f
            }
            ConfigManager.setPopupNotePosition(x, y)
            val displayMode = ConfigManager.config.getPopupNoteDisplayMode()
            if (displayMode == PopupNoteDisplayMode.FLOATING) {
                if (!isPopupNoteVisible()) {
                    popupNoteContainer?.setVisibleWithAnimation(true)
                }
            } else if (!isSplitPopupNote()) {
                // The display mode ordinal is passed as the popup mode for the split layout.
                toggleSplitPopup(displayMode.ordinal, true, true)
            }
        }
        return true
    }

    fun moveSplitPopupGripper(offset: Int) {
        if (!isSplitPopupNote()) {
            return
        }
        // Any failure while moving the gripper is swallowed so a drag never crashes the view.
        try {
            if (AppEnvironment.shouldDismissOverlays()) {
                dismissOverlays()
            }
            val gripper = gripperHandle ?: return
            val halfGripperWidth = resources.getDimension(R.dimen.writing_split_popupnote_gripper_width) / 2
            val splitPopupSize = popupNoteContainer?.splitPopupSize ?: return
            val dividerVisible = dividerView?.visibility == View.VISIBLE
            // With the divider visible the offset widens the popup, otherwise it narrows it; the
            // gripper is moved only in the visible case, centred on the new left edge of the
            // popup.
            val popupWidth = if (dividerVisible) splitPopupSize.width + offset else splitPopupSize.width - offset
            val viewWidth = requireView().width
            if (dividerVisible) {
                val x = viewWidth - popupWidth
                val ptPos = PointF(x - halfGripperWidth, gripper.y)
                gripper.animate().setDuration(250L).translationX(ptPos.x).translationY(ptPos.y).start()
                popupNoteContainer?.setSplitPopupPosition(PointF(x, popupNoteContainer!!.y))
            }
        } catch (e: Exception) {
        }
    }

    fun updateGestureModeButtons(enabled: Boolean) {
        if (enabled) {
            if (!ConfigManager.isPenInputEnabled()) {
                floatingToolContainer?.setGestureMode(ConfigManager.isGestureMode())
                floatingToolContainer?.refreshButtons()
                floatingToolContainer?.invalidateButtons(true)
            } else {
                if (ConfigManager.isGestureMode()) {
                    draggableButton?.setImageResource(R.drawable.ic_toolbar_gesturemode)
                } else {
                    draggableButton?.setImageResource(R.drawable.ic_toolbar_penmode)
                }
                toolButtonList?.resetSelection()
                penButtonList?.refresh()
                updateToolbarButtons(true)
                penButtonList?.itemListAdapter?.notifyDataSetChanged()
                toolButtonList?.refresh()
            }
        } else if (ConfigManager.isPenInputEnabled()) {
            floatingToolContainer?.refreshButtons()
        } else {
            draggableButton?.setImageResource(R.drawable.ic_toolbar_gesturemode)
            toolButtonList?.resetSelection()
            penButtonList?.refresh()
            updateToolbarButtons(false)
            penButtonList?.itemListAdapter?.notifyDataSetChanged()
            toolButtonList?.refresh()
        }
        updateToolbarStatus()
    }

    override fun hidePageSliderMovingGuide() {
        guideContainer?.pageSliderMovingGuideView?.visibility = View.GONE
    }

    override fun canZoom(dx: Float, x: Float, y: Float, pointerCount: Int): Boolean {
        // Zoom positions are passed relative to the last touch point; lastTouchPoint must be set
        // before the first zoom check.
        return gestureListener?.canZoom(dx, x - lastTouchPoint.x, y - lastTouchPoint.y, pointerCount) ?: false
    }

    fun refreshDocTabs() {
        val prevCount = RecentDocuments.getCount()
        RecentDocuments.removeInvalidKeys()
        // The tabs are rescrolled and the toolbar relaid out only when removing invalid keys
        // changed the count of recent documents.
        if (prevCount != RecentDocuments.getCount()) {
            docTabList?.scrollToDocument(null)
            refreshToolbarLayout(true)
        }
    }

    fun showMenuAt(v: View?) {
        if (ConfigManager.isHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        PenManager.selectImageTool()
        val rect = Rect()
        v?.getGlobalVisibleRect(rect)
        dataSource?.showTagPopup(rect, callbackHandler)
    }

    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }

    override fun isAudioPlayerVisible(): Boolean {
        val ap = getAudioPlayerControl()
        return ap != null && ap.visibility == View.VISIBLE
    }
}
