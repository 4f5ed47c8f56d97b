package com.belvirix.flexcilnote.writingView

import app.share.WritingActionRunnable
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.res.Configuration
import android.graphics.PointF
import android.graphics.Rect
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.i_2
import androidx.fragment.app.Fragment
import arrays.ArrayUtils
import app.audio.AudioPlayer
import writing.blink.AnnotationBlink
import app.writing.callbacks.PdfViewLongPressListener
import app.writing.listeners.AnnotationPdfUpdater
import app.writing.listeners.PageActionRunnable
import app.writing.listeners.PageSelectionListener
import app.writing.listeners.ToolListener
import app.writing.listeners.ToolPanelAnimationListener
import callbacks.WritingDataSource
import app.writing.listeners.WritingFileCallback
import app.writing.listeners.WritingFragmentTask
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.ui.reddot.RedDotLayout
import com.belvirix.flexcilnote.ui.sync.SyncAnimatingView
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.WritingToolbarLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.toolbar.pentool.DraggableToobarImageButton
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.annotation.BlinkAnnotationView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteGripperHandle
import app.control.DrawingResources
import app.control.ViewMetrics
import documents.DocumentIdListener
import app.document.core.DocumentManager
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import input.ToolSelection
import kotlin.Pair
import listeners.ActionListener
import model.PopupDisplayMode
import model.ViewMode
import app.pdf.session.PdfDocumentSession
import pdfview.PdfView
import writing.pen.PenManager
import app.settings.ConfigManager
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditorManager

class WritingFragment :
    Fragment(),
    DrawingGestureHandler,
    ToolSelection.ToolSelectionListener,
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
    var pdfView: AnnotationPDFView? = null
    var dividerView: View? = null
    var overlayView: View? = null
    var gripperHandle: PopupNoteGripperHandle? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var bottomBarLayout: RelativeLayout? = null
    var draggableToolbarButton: DraggableToobarImageButton? = null
    var writingToolbar: WritingToolbarLayout? = null
    var redDotLayout: RedDotLayout? = null
    var penButtonList: PenButtonListView? = null
    var toolbarDragOffset: Float = 0f
    var toolButtonList: ToolButtonListView? = null
    var contentLayout: LinearLayout? = null
    var pendingJump: AnnotationBlink? = null
    var dragImage: ImageView? = null
    var gestureListener: GestureListener? = null
    var dataSource: WritingDataSource? = null
    var recordingToolbar: RecordingToolbarSetLayout? = null
    var floatingToolContainer: FloatingToolContainer? = null
    var blinkAnnotationView: BlinkAnnotationView? = null
    var syncAnimatingView: SyncAnimatingView? = null
    var zoomScale: Float = 1.0f
    var pendingPinchScale: Pair<Float, Float> = Pair(0f, 0f)
    var lastTouchPoint: PointF = PointF()

    inner class DocumentChangeCallback : DocumentIdListener {
        override fun onItemUpdated(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onItemRemoved(id: String) {
            refreshToolbarLayout(false)
        }
    }

    fun navigateToAnnotation(targetDocKey: String, targetPageKey: String, annotationKey: String): Boolean {
        val docKey = pdfView?.getCurDocumentKey()

        // A null docKey never equals targetDocKey, so a missing pdfView takes the other-document
        // branch.
        if (docKey.equals(targetDocKey, false)) {
            val pageIndex = pdfView?.pdfDocumentItem?.indexOfPageKey(targetPageKey) ?: return false
            val blink = AnnotationBlink(pdfView, blinkAnnotationView, pageIndex, annotationKey)
            // Posting to the view defers the page update and blink until after the current message
            // has been handled.
            pdfView?.post(AnnotationPdfUpdater(this, pageIndex, annotationKey, blink))

            return true
        } else {
            // Resolves the target document first, and returns false when it or the page key cannot
            // be found.
            val docItem = i_2.o(DocumentManager.instance, targetDocKey, "docKey", targetDocKey) ?: return false

            val pageIndex = PdfDocumentSession(docItem).indexOfPageKey(targetPageKey) ?: return false

            // The highlight is kept for later, because the other document is loaded by the
            // runnable posted below.
            pendingJump =
                AnnotationBlink(
                    pdfView,
                    blinkAnnotationView,
                    pageIndex,
                    annotationKey,
                )

            pdfView?.post(
                WritingActionRunnable(this, targetDocKey, pageIndex, annotationKey, 3),
            )
            return true
        }
    }

    override fun onDocumentReady(view: PdfView) {
        val pageCount = view.pageCounts
        dataSource?.setPageListener(pageCount, PageSelectionListener(this, view))
    }

    override fun onDocumentClosed(documentKey: String) {
        updateNavigationButtons()
        if (getPopupNotePdfView()?.getCurDocumentKey() == documentKey) {
            popupNoteContainer?.closePopup()
        }
    }

    override fun onViewDataChanged(view: PdfView, isSelectionAction: Boolean) {
        // Only the view that did not raise the change is refreshed, so the main view and the popup
        // note view stay in step.
        if (pdfView != view) {
            pdfView?.refreshView("onSelectionDataChanged", false)
        } else if (getPopupNotePdfView() != view) {
            getPopupNotePdfView()?.refreshView("onSelectionDataChanged", false)
        }

        if (isSelectionAction) {
            updatePopupMenus(true)
        } else {
            showSelectionPopup()
        }

        if (AudioPlayer.hasActiveController()) {
            applySelectionUpdate(true, true)
        }
    }

    override fun canFling(
        pt1: PointF,
        pt2: PointF,
    ): Boolean {
        // Both points are made relative to the last touch before they are passed to the delegate;
        // without a delegate no fling is allowed.
        val a_deltaPoint = PointF(pt1.x - lastTouchPoint.x, pt1.y - lastTouchPoint.y)
        val b_deltaPoint = PointF(pt2.x - lastTouchPoint.x, pt2.y - lastTouchPoint.y)
        return gestureListener?.canFling(a_deltaPoint, b_deltaPoint) ?: false
    }

    override fun onImageButtonLongPressed(
        button: ImageButton?,
        listener: PdfViewLongPressListener,
    ) {
        val buttonRect = Rect()
        button?.getGlobalVisibleRect(buttonRect)
        dataSource?.showTagPopup(buttonRect, WritingFileCallback(this, listener))
    }

    fun calcToolbarOffset(
        toolbarSize: Int,
        startPenArea: Boolean,
    ): Float {
        // Two layouts apply. When some tool items are filtered out as gone, the pen area is
        // counted in, except when the bottom bar is visible. Otherwise only the tool slots are
        // counted.
        var targetOffset: Float
        if (ConfigManager.toolModeSettings.filteredGoneToolItems.size > 0) {
            val isPenAreaVisible = bottomBarLayout?.visibility == View.VISIBLE

            val penAreaWidth = if (isPenAreaVisible) 0f else DrawingResources.toolbarPenAreaWidth
            val penToolWidth = DrawingResources.toolbarPenAreaWidth
            if (toolbarSize > 0) {
                targetOffset =
                    if (startPenArea) {
                        // startPenArea ends the area half a slot inside the last slot. For
                        // example, with a slot width of 40 and 3 items, 40 * 4 - 20 = 140, from
                        // which penAreaWidth is then taken.
                        penToolWidth * (toolbarSize + 1) - penToolWidth / 2
                    } else {
                        // Returns at once, so penAreaWidth is added here and never subtracted
                        // below.
                        return penAreaWidth + penToolWidth * toolbarSize
                    }
            } else {
                // With no visible items but some gone ones, two slots are kept for the pen area.
                targetOffset = DrawingResources.toolbarPenAreaWidth * 2
            }
            targetOffset -= penAreaWidth
        } else if (startPenArea) {
            // With nothing filtered out, the half-slot offset is counted from toolbarSize - 1
            // slots. For example, with a slot width of 40 and 4 items, 40 * 3 - 20 = 100.
            targetOffset = DrawingResources.toolbarPenAreaWidth * (toolbarSize - 1) - DrawingResources.toolbarPenAreaWidth / 2
        } else {
            targetOffset = DrawingResources.toolbarPenAreaWidth * toolbarSize
        }
        return targetOffset
    }

    fun switchPopupMode(
        newModeIndex: Int,
        isFloatingHidePopup: Boolean,
    ) {
        val layoutParam: FrameLayout.LayoutParams =
            (popupNoteContainer ?: return).layoutParams as FrameLayout.LayoutParams

        // Leaving split mode needs a visible popup note that is in split mode, and
        // isFloatingHidePopup must not be set; every other case turns split mode on.
        if (isPopupNoteVisible() && isSplitPopupMode() && !isFloatingHidePopup) {
            popupNoteContainer?.setSplitPopupMode(false)
            ConfigManager.setToolModeIndex(PopupDisplayMode.FLOATING.value)

            dividerView!!.visibility = View.GONE
            overlayView!!.visibility = View.GONE
            popupNoteContainer?.visibility = View.GONE
            gripperHandle?.visibility = View.GONE

            // The container goes back to its default floating height before it reflows.
            layoutParam.height = resources.getDimension(R.dimen.popupnote_default_height).toInt()
            popupNoteContainer!!.layoutParams = layoutParam
            popupNoteContainer!!.requestLayout()

            popupNoteContainer?.reflow()

            val visibleIndexes = pdfView?.displayPageIndexes
            val pageIndex = visibleIndexes?.let { ArrayUtils.firstValue(it) }
            updateAnnotationView(pageIndex)

            // Both branches hide the popup views and then do the rest 200 ms later on the view's
            // queue; with no root view, that delayed step is skipped.
            getView()?.postDelayed(WritingFragmentTask(this, 2), 200)
        } else {
            popupNoteContainer?.setSplitPopupMode(true)
            ConfigManager.setToolModeIndex(newModeIndex)

            dividerView!!.visibility = View.GONE
            overlayView!!.visibility = View.GONE
            popupNoteContainer?.visibility = View.GONE
            gripperHandle?.visibility = View.GONE

            getView()?.postDelayed(PageActionRunnable(newModeIndex, this), 200)
        }

        // Selections are cleared in either mode, because the page layout has changed.
        clearSelections()
    }

    fun layoutFloatingToolbar(isForceLayout: Boolean) {
        // A visible floating toolbar keeps its current layout unless the caller forces a new one.
        if (floatingToolContainer?.visibility == View.VISIBLE && !isForceLayout) {
            return
        }

        val floatingToolLayout = getView()?.findViewById<FloatingToolContainer>(R.id.id_floating_toolbar) ?: return

        val toolItems = ConfigManager.toolModeSettings
        val toolbarPadding = DrawingResources.toolbarSelectMoreWidth
        val undoRedoWidth = if (resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        ) {
            DrawingResources.toolbarUndoRightAreaWidth
        } else {
            0f
        }

        val syncWidth =
            if (syncAnimatingView?.visibility == View.VISIBLE) {
                0f
            } else {
                DrawingResources.floatingToolbarPenAreaWidth
            }
        val recordToolWidth =
            if (recordingToolbar?.visibility == View.VISIBLE) {
                syncWidth
            } else {
                syncWidth + DrawingResources.toolbarRecordAreaWidth
            }

        // Subtracting recordToolWidth reclaims the sync slot when the sync view is hidden and the
        // record slot when the recording toolbar is hidden.
        val rightSideWidth =
            undoRedoWidth + DrawingResources.toolbarRemainRightAreaWidth + toolbarPadding.toInt() - recordToolWidth

        val penCount = minOf(ConfigManager.toolModeSettings.visiblePenCount, PenManager.penCount)

        val toolbarLeft = DrawingResources.toolbarLeftAreaWidth.toInt()
        val penItemWidth =
            if (ConfigManager.isPenInputEnabled) {
                DrawingResources.floatingToolbarPenAreaWidth
            } else {
                DrawingResources.toolbarPenAreaWidth
            }
        var penButtonsWidth =
            if (ConfigManager.isGestureMode) {
                0f
            } else {
                // Each pen takes one item width; when not every pen is shown, another 0.45 of an
                // item is added. For example, with an item width of 40 and 3 of 5 pens shown, the
                // pens take 3 * 40 + 18 = 138 plus the left area.
                penItemWidth * penCount + toolbarLeft + if (penCount != PenManager.penCount) penItemWidth * 0.45f else 0f
            }

        toolButtonList?.resetItemState()

        toolButtonList?.refreshAdapter()

        val toolbarItemCount = toolItems.filteredVisibleToolItems.size

        var drawingToolsWidth = calcToolbarOffset(toolbarItemCount, false)

        var toolTypeFrameWidth =
            if (toolbarItemCount > 0) {
                // With visible tool items, the tool frame is capped at three and a half pen slots
                // even when the full tool width is larger.
                minOf(drawingToolsWidth.toInt(), (DrawingResources.toolbarPenAreaWidth * 3.5).toInt())
            } else {
                if (ConfigManager.toolModeSettings.filteredGoneToolItems.size > 0) {
                    drawingToolsWidth.toInt()
                } else {
                    0
                }
            }

        val screenWidth = ViewMetrics.screenSize.width
        val activity = requireActivity() as? WritingViewActivity
        val currentStartWidth =
            screenWidth - (
                rightSideWidth +
                    if (activity?.isSideMenuOpened() == true) {
                        ViewMetrics.sideMenuOpenWidth
                    } else {
                        0
                    }
            )
        val minSelectPenAreaWidth =
            penItemWidth + toolbarLeft +
                if (penCount !=
                    PenManager.penCount
                ) {
                    penItemWidth * 0.45f
                } else {
                    0f
                }

        // Shrink the tool area first, then the pen area, until both fit the free width
        if (currentStartWidth > penButtonsWidth + drawingToolsWidth + toolbarPadding) {
            // Everything fits at full width, so pens and tools keep their natural sizes; first is
            // the pen area and second the tool area.
            pendingPinchScale = Pair(penButtonsWidth, drawingToolsWidth)
        } else if (currentStartWidth > penButtonsWidth + toolTypeFrameWidth + toolbarPadding) {
            pendingPinchScale = Pair(penButtonsWidth, toolTypeFrameWidth.toFloat())
            // Walks tool counts downward from the visible total and keeps the first width that
            // fits; if none fits, the capped toolTypeFrameWidth set just above stays.
            for (curCount in toolItems.filteredVisibleToolItems.size downTo 4) {
                val toolTypeWidth = calcToolbarOffset(curCount, true)
                if (currentStartWidth > toolTypeWidth + penButtonsWidth + toolbarPadding) {
                    pendingPinchScale = Pair(penButtonsWidth, toolTypeWidth)
                    break
                }
            }
        } else {
            var rightItemIDStack = penCount
            while (rightItemIDStack > 0) {
                val penWidth: Float =
                    (
                        toolbarLeft.toFloat() +
                            rightItemIDStack * penItemWidth +
                            if (penCount != PenManager.penCount) {
                                penItemWidth * 0.45f
                            } else {
                                0f
                            }
                    )
                // Stops at the largest pen count whose buttons fit beside the capped tool frame;
                // this check leaves out toolbarPadding, unlike the two branches above.
                if (currentStartWidth > penWidth + toolTypeFrameWidth) {
                    pendingPinchScale = Pair(penWidth, toolTypeFrameWidth.toFloat())
                    break
                } else if (rightItemIDStack == 1) {
                    for (curCount in toolItems.filteredVisibleToolItems.size downTo 4) {
                        val fitPenWidth = minSelectPenAreaWidth
                        val fitToolTypeWidth = calcToolbarOffset(curCount, true)
                        if (currentStartWidth > fitPenWidth + fitToolTypeWidth) {
                            pendingPinchScale = Pair(fitPenWidth, fitToolTypeWidth)
                            break
                        } else if (curCount == 4) {
                            pendingPinchScale = Pair(fitPenWidth, calcToolbarOffset(1, true))
                            break
                        }
                    }
                }
                rightItemIDStack--
            }
        }

        penButtonList?.let {
            // The pen list width excludes the left area, so toolbarLeft is subtracted and the
            // result is clamped at zero.
            val penWidth = maxOf(pendingPinchScale.first.toInt() - toolbarLeft, 0)
            it.itemRecyclerView?.layoutParams?.width = penWidth
            it.itemRecyclerView?.requestLayout()
        }

        toolButtonList?.let {
            val toolWidth = pendingPinchScale.second.toInt()
            it.itemRecyclerView?.layoutParams?.width = toolWidth
            it.itemRecyclerView?.requestLayout()
        }

        if (toolbarItemCount == 0 && bottomBarLayout?.visibility == View.VISIBLE) {
            contentLayout?.visibility = View.GONE
        } else {
            contentLayout?.visibility = View.VISIBLE
        }

        contentLayout?.layoutParams?.let {
            it.width = pendingPinchScale.second.toInt()
        }
        contentLayout?.requestLayout()
        contentLayout?.invalidate()
    }

    fun cycleToolbarMode() {
        // Cycles FULL to MEDIUM to SIMPLY and back to FULL; any other mode leaves the toolbar mode
        // as it is.
        when (ConfigManager.laserMode) {
            ViewMode.FULL -> ConfigManager.toolSettings.setToolbarVisibleMode(ViewMode.MEDIUM)
            ViewMode.MEDIUM -> ConfigManager.toolSettings.setToolbarVisibleMode(ViewMode.SIMPLY)
            ViewMode.SIMPLY -> ConfigManager.toolSettings.setToolbarVisibleMode(ViewMode.FULL)
            else -> {}
        }
        refreshToolbarLayout(false)
        layoutSplitPopupNote(false)
    }

    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    override fun addStroke(
        pageView: FrameLayout,
        prev_pos: PointF?,
        penId: Int,
        penWidth: Int,
        x: Float,
        y: Float,
        isMoved: Boolean,
    ) {
        val iv = dragImage
        if (iv != null) {
            val rect = ViewMetrics.getRectInWritingView(pageView)
            var targetX = x + rect.left
            var targetY = y + rect.top

            // The drag image is centred on the touch point, but a given previous position replaces
            // that target entirely.
            targetX -= iv.width / 2
            targetY -= iv.height / 2
            if (prev_pos != null) {
                targetX = prev_pos.x
                targetY = prev_pos.y
            }

            // Converts to the fragment's own coordinates, since the animated x and y are relative
            // to the parent.
            targetX -= getGlobalLeft()
            targetY -= getViewTopOffset()

            val holder1 = PropertyValuesHolder.ofFloat("x", iv.x, targetX)
            val holder2 = PropertyValuesHolder.ofFloat("y", iv.y, targetY)
            val animator = ObjectAnimator.ofPropertyValuesHolder(iv, holder1, holder2)
            animator.interpolator = DecelerateInterpolator()
            // A decelerating move over 250 ms; the listener receives the page view when the move
            // ends.
            animator.duration = 250
            animator.addListener(ToolPanelAnimationListener(pageView, this))
            animator.start()
        }
    }
}
