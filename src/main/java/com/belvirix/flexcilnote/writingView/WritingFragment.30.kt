package com.belvirix.flexcilnote.writingView

import analytics.AnalyticsTracker
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.audio.PlaybackControls
import app.ui.callbacks.ActionListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.annotation.PDFLoadingProgressLayout
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteGripperHandle
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteTitleBar
import app.dispatch2.DispatchTask
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.document.core.TextCallback
import app.editing.TextBoxEditorManager
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.DrawingGestureSession
import app.input.ModeChangeListener
import input.ToolSelector
import app.drawing.model.DocumentRegistry
import app.popup.listener.DragCallback
import app.popup.listener.NavigationViewType
import paging.PageScrollRunnable
import pdfview.PdfView
import app.drawing3.StrokeRenderer
import scroll.ScrollController
import app.settings.ConfigManager
import app.writing.listeners.PageActionRunnable
import app.writing.listeners.ToolListener
import app.writing.listeners.WritingLayoutRunnable
import app.writing.listeners.WritingTaskRunnable
import app.writing.listeners.WritingViewCallbacks

class WritingFragment : Fragment(),
    DrawingGestureHandler,
    ToolSelector.ToolSelectionListener,
    GestureConnectorView.MovableHitTester,
    GestureConnectorView.LongpressHitTester,
    GestureConnectorView.ThreeFingerListener,
    ActionListener,
    TextBoxEditorManager.EditorCallbacks,
    StrokeRenderer,
    ModeChangeListener,
    PdfView.PDFViewListener,
    GestureListener,
    ToolListener {

    val touchListener: WritingTouchListener = WritingTouchListener()

    var stateFlag: Boolean = false
    var dataSource: WritingViewCallbacks? = null
    var toolbarController: PlaybackControls? = null
    var recordingToolbar: RecordingToolbarSetLayout? = null

    var pdfView: AnnotationPDFView? = null
    var dividerView: View? = null

    var overlayView2: View? = null
    var contentView: View? = null

    var bottomDividerView: View? = null

    var loadingProgressLayout: PDFLoadingProgressLayout? = null

    var gripperHandle: PopupNoteGripperHandle? = null
    /**
     * This is the raw screen x of the gripper when the drag started. It is set on start and read
     * on every move.
     */
    var lastGripperX: Int = 0

    var scrollHandle: ScrollController? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var popupNoteTitleBar: PopupNoteTitleBar? = null
    var toolButtonList: ToolButtonListView? = null

    var lowLatencySurface: LowLatencySurfaceView? = null

    data class SideNavigationPageMoveItem (
        val docKey: String,
        val pageIndex: Int,
        val pos: PointF
    ) { }
    /**
     * This holds a side-navigation page move until a drag consumes it, and it is read as the
     * default target in SidePageDragListener.
     */
    var pendingPageMove: SideNavigationPageMoveItem? = null

    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) {
            // Either text-editing callback refreshes the toolbar layout with the same false
            // argument.
            refreshToolbarLayout(false)
        }
        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }

    var docTabDragImage: ImageView? = null

    inner class SidePageDragListener(val docKey: String?) : DragCallback {
        var isDragged: Boolean = false
        override fun onGestureStart(pos: PointF) {
            isDragged = true
            docTabDragImage?.x = pos.x
            docTabDragImage?.y = pos.y
            docTabDragImage?.invalidate()

            if (this@WritingFragment.isPopupNoteVisible()) {
                dropHereBottomPopup?.setActivateUI(false)
                dropHereRightPopup?.setActivateUI(false)
                dropHereLeftPopup?.setActivateUI(false)
                popupNoteContainer?.updateDropGuide(true)
            } else {
                // Update Dim Overlay Guidelines
                val pt = PointF(pos.x, pos.y)
                // The minOf / Float.MIN_VALUE bounds collapse to the point itself for any
                // non-negative coordinate, which gives a zero-size rect at the touch point.
                // roundOut then turns it into an integer Rect that contains that point.
                val rectF = RectF(
                    minOf(Float.MAX_VALUE, pt.x),
                    minOf(Float.MAX_VALUE, pt.y),
                    if (Float.MIN_VALUE < pt.x) pt.x else Float.MIN_VALUE,
                    if (Float.MIN_VALUE < pt.y) pt.y else Float.MIN_VALUE
                )
                val currentSplitSize = Rect()
                rectF.roundOut(currentSplitSize)
                val fragment = this@WritingFragment
                updateDropHereGuides(fragment, currentSplitSize)
            }
        }

        override fun onGestureMove(pos: PointF) {
            // Both the main and the popup PDF views drop their side navigation as soon as a drag
            // moves, so neither one keeps showing it during the drop.
            getPopupNotePdfView()?.setSideNavigationViewType(NavigationViewType.NONE)
            pdfView?.setSideNavigationViewType(NavigationViewType.NONE)
            // A move with no preceding start does nothing beyond clearing the drop guide. This
            // keeps a stray move from opening a page in the popup note.
            if (!isDragged) {
                popupNoteContainer?.clearDropGuide()
                isDragged = false
                return
            }

            // Analytics failures are caught so that a logging error never aborts the drag
            // handling.
            try {
                val event = Bundle()
                event.putString("stringValue", "dev_SidePageDrag_OpenPopupnote")
                event.putString("osValue", "android")
                AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", event)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A pending side-navigation move takes precedence over the listener's own docKey.
            // Without a pending move the target page defaults to 0.
            val pdfDocKey = pendingPageMove?.docKey ?: docKey
            val pageIndex = pendingPageMove?.pageIndex ?: 0
            var isCopyright = false
            if (pdfDocKey != null) {
                val item = DocumentManager.obtainSession(pdfDocKey)
                val isPdf = item?.isPdf() == true || item?.isPlanner() == true
                val copyright = item?.getDecryptedAttachments()?.getCopyright()
                isCopyright = copyright != null && !DocumentRegistry.isRegistered(copyright)
            }
            val isOpenSplitMode = popupNoteContainer?.getSplitPopupMode() ?: false

            val toolType = ConfigManager.toolSettings.getToolType().ordinal
            dropHereBottomPopup?.visibility = View.GONE
            dropHereRightPopup?.visibility = View.GONE
            dropHereLeftPopup?.visibility = View.GONE
            if (isCopyright) {
                view?.post(WritingLayoutRunnable(this@WritingFragment, 8))
            } else if (pdfDocKey != null) {
                // A different document is loaded first, and the page action is delayed by 300 ms
                // so it runs after the scroll runnable has posted. The same document only needs a
                // page move when the page differs.
                if (pdfDocKey != popupNoteContainer?.getCurrentDocKey()) {
                    popupNoteContainer?.post(PageScrollRunnable(pdfDocKey, pageIndex, 2, this@WritingFragment))
                    popupNoteContainer?.postDelayed(PageActionRunnable(this@WritingFragment, pageIndex), 300)
                } else if (popupNoteContainer?.getCurrentPage() != pageIndex) {
                    getPopupNotePdfView()?.prepareForPageMove()
                    getPopupNotePdfView()?.moveToPage(pageIndex, false)
                    if (isOpenSplitMode) {
                        // When split mode is already open, it is toggled again after the page jump
                        // using the current tool type.
                        toggleSplitPopup(toolType, true, true)
                    }
                }
            }
            // The drag state is reset after every handled move, so the next move without a new
            // start clears the drop guide and returns early.
            isDragged = false
            popupNoteContainer?.clearDropGuide()
        }

        override fun onGestureEnd() {
            isDragged = false
        }
    }

    inner class SidePopupDragListener(val pageNumber: Int?, var lastPos: PointF?) : DragCallback {
        override fun onGestureStart(pos: PointF) {
            lastPos = pos
            docTabDragImage?.x = pos.x
            docTabDragImage?.y = pos.y
            docTabDragImage?.invalidate()

            // Update Dim Overlay Guidelines
            val pt = PointF(pos.x, pos.y)
            val rectF = RectF(
                minOf(Float.MAX_VALUE, pt.x),
                minOf(Float.MAX_VALUE, pt.y),
                if (Float.MIN_VALUE < pt.x) pt.x else Float.MIN_VALUE,
                if (Float.MIN_VALUE < pt.y) pt.y else Float.MIN_VALUE
            )
            val currentSplitSize = Rect()
            rectF.roundOut(currentSplitSize)
            if (this@WritingFragment.isPopupNoteVisible() || this@WritingFragment.isSplitPopupMode()) {
                popupNoteContainer?.updateDropGuide(false)
            } else {
                // Lock the bottom drop area for PDF and planner documents, or when no document is open
                val curDocumentKey = pdfView?.getCurDocumentKey()
                if (curDocumentKey != null) {
                    val item = DocumentManager.obtainSession(curDocumentKey)
                    if (item?.isPdf() == true || item?.isPlanner() == true) {
                        dropHereBottomPopup?.setLockUi(true)
                    } else {
                        dropHereBottomPopup?.setLockUi(false)
                    }
                } else {
                    dropHereBottomPopup?.setLockUi(true)
                }
                dropHereRightPopup?.setLockUi(false)
                dropHereLeftPopup?.setLockUi(false)
                dropHereBottomPopup?.setLockUi(false)
                dropHereBottomPopup?.visibility = View.VISIBLE
                // In compact layouts only the bottom drop target is offered, and the side targets
                // stay hidden.
                dropHereRightPopup?.visibility = if (ViewMetrics.isCompactLayout()) View.GONE else View.VISIBLE
                dropHereLeftPopup?.visibility = if (ViewMetrics.isCompactLayout()) View.GONE else View.VISIBLE
                updateDropHereGuides(this@WritingFragment, currentSplitSize)
            }
        }

        override fun onGestureMove(pos: PointF) {
            getPopupNotePdfView()?.setSideNavigationViewType(NavigationViewType.NONE)
            pdfView?.setSideNavigationViewType(NavigationViewType.NONE)
            // The popup-open task is dispatched only when no popup or split popup is showing and a
            // start position was recorded. Otherwise the move just hides the drop targets.
            if (!isPopupNoteVisible() && !isSplitPopupMode() && lastPos != null) {
                try {
                    val event = Bundle()
                    event.putString("stringValue", "dev_SidePageDrag_OpenPopupnote")
                    event.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", event)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Task 19 is posted to the view queue with this listener, so the popup opens after
                // the current touch handling finishes.
                view?.post(DispatchTask(this@WritingFragment, 19, this))
                popupNoteContainer?.clearDropGuide()
            } else {
                dropHereBottomPopup?.visibility = View.GONE
                dropHereRightPopup?.visibility = View.GONE
                dropHereLeftPopup?.visibility = View.GONE
            }
        }

        override fun onGestureEnd() {
            dropHereBottomPopup?.visibility = View.GONE
            dropHereRightPopup?.visibility = View.GONE
            dropHereLeftPopup?.visibility = View.GONE
            popupNoteContainer?.clearDropGuide()
        }
    }

    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    inner class GripperDragListener : DrawingGestureSession {
        override fun onGripperStart(toolType: Int, point: PointF, pointRaw: PointF) {
            lastGripperX = pointRaw.x.toInt()
            gripperHandle?.getGripperLine()?.visibility = View.GONE
        }

        override fun onGripperMove(point: PointF, pointRaw: PointF) {
            // The delta is measured against the gripper start position, not the previous move
            // event, so each move applies the total drag distance to the current split size.
            val deltaX = lastGripperX - pointRaw.x.toInt()
            if (this@WritingFragment.isSplitPopupMode()) {
                // Adjust split popup width
                try {
                    gripperHandle?.let { handle ->
                        // Half of the gripper width
                        val gripperWidth = resources.getDimension(R.dimen.writing_split_popupnote_gripper_width) / 2

                        // Get the current split size
                        val currentSplitSize = popupNoteContainer?.getSplitPopupSize() ?: return

                        // Check if the gripper is left/right
                        val isLeftPopup = dividerView?.visibility == View.VISIBLE

                        // Calculate new width
                        val newWidth = if (isLeftPopup) {
                            currentSplitSize.width + deltaX
                        } else {
                            currentSplitSize.width - deltaX
                        }
                        val maxPopupWidth = ViewMetrics.getMaxPopupWidth()
                        val parentWidth = this@WritingFragment.requireView().width
                        val minimumWidth = maxPopupWidth.toFloat()
                        // Clamp order: the minimum-width check runs first, so a popup narrower
                        // than getMaxPopupWidth() plus half the gripper snaps to that minimum.
                        // Only after that is the remaining parent width checked. For example, with
                        // a max popup width of 400, parent 1600 and newWidth 1300, the remaining
                        // 300 is under 400, so the width becomes max(1600 - 400, 400) = 1200.
                        val clampedWidth: Float = if (newWidth - gripperWidth < minimumWidth) {
                            minimumWidth
                        } else if (parentWidth - newWidth < minimumWidth) {
                            maxOf((parentWidth - maxPopupWidth).toFloat(),
                                  minimumWidth)
                        } else {
                            newWidth
                        }

                        // Move gripper with final width
                        val bottomDividerX: Float
                        // For a left popup the bottom divider is anchored at parentWidth - width,
                        // and the handle is centred on that edge. For a right popup the divider
                        // starts at 0 and the handle is centred at the popup's width.
                        if (isLeftPopup) {
                            bottomDividerX = parentWidth - clampedWidth
                            handle.x = bottomDividerX - gripperWidth
                        } else {
                            handle.x = clampedWidth - gripperWidth
                            bottomDividerX = 0f
                        }

                        // This cast throws if bottomDividerView is null or not in a FrameLayout.
                        // The surrounding catch swallows that, so the move is skipped silently.
                        val params = bottomDividerView?.layoutParams as FrameLayout.LayoutParams
                        params.width = clampedWidth.toInt()
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT

                        // set position of bottom divider
                        bottomDividerView!!.x = bottomDividerX

                        // A fresh LayoutParams holding only width and height replaces the old one,
                        // so any margins or gravity on the bottom divider are dropped.
                        bottomDividerView!!.layoutParams = FrameLayout.LayoutParams(params.width, params.height)
                        bottomDividerView!!.requestLayout()
                        if (bottomDividerView!!.visibility != View.VISIBLE) {
                            bottomDividerView!!.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }

        override fun onGripperRelease(point: PointF, pointRaw: PointF) {
            // Task 5 runs 250 ms after release, which gives the last gripper layout request time
            // to apply.
            view?.postDelayed(WritingTaskRunnable(this@WritingFragment, 5), 250)
        }
        override fun onGripperCancel() { }

        override fun getTouchStartToolType() = 0
    }


    var zoomScale: Float = 1f
    var dragStartPoint : PointF = PointF()
    var lastTouchPoint = PointF()

}
