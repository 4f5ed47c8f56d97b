package com.belvirix.flexcilnote.writingView

import actions.ActionCallback
import android.content.Context
import android.content.res.Configuration
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import writing.blink.AnnotationBlink
import callbacks.ActionListener
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.WritingToolbarLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.GuideViewContainer
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.PopupMenuViewContainer
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupNoneSelectionMenuContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteGripperHandle
import com.belvirix.flexcilnote.writingView.writingContent.scroll.PDFPageHistoryLayoutHandle
import app.control.ViewMetrics
import display.ViewMode
import app.document.core.TextCallback
import drawing.AnnotationType
import app.input.DrawingGestureHandler
import app.input.DrawingGestureSession
import app.input.ModeChangeListener
import input.ToolSelector
import java.lang.ref.WeakReference
import layout.LayoutOptions
import annotation.TextBox
import pdfview.PdfView
import redraw.RefreshTarget
import app.drawing3.StrokeRenderer
import scroll.ScrollController
import app.pdf.session.FileHelper
import app.settings.ConfigManager
import tasks.TaskRegistry
import app.editing.TextBoxEditorManager
import pdf.gesture.GestureListener
import undo.RemoveObjectCommand
import app.writing.listeners.FragmentStateRunnable
import app.writing.listeners.ToolListener

// This part of the fragment covers how touches are matched to the floating toolbar, popup note,
// page history and scroll handles; the three-finger drag of the popup note; the page number guide
// text; removal of masking annotations; and the fragment lifecycle callbacks.
// Members used here and declared in other parts of the class:
//   isPopupNoteVisible(): Boolean
//   layoutSplitPopupNote(isSplit: Boolean)
//   refreshToolbarLayout(isVisible: Boolean)
//   refreshToolbarState()
//   setupWritingView()
//   getPageLayoutMode(): PageLayoutMode
//   onRecordingState(state: Int)
//   releaseResources()
//   isEditing(): Boolean
//   getGlobalLeft(): Int
//   getViewTopOffset(): Int
//   isMovableAt(point: PointF): Boolean
//   getActivityDataHolder(): DocumentState?
//   positionFloatingToolbar()
class WritingFragment : Fragment(),
    DrawingGestureHandler,
    ToolSelector.ToolSelectionListener,
    GestureConnectorView.Listener,
    GestureConnectorView.Callback,
    GestureConnectorView.Delegate,
    GestureListener,
    TextBoxEditorManager.EditorCallbacks,
    ActionListener,
    ModeChangeListener,
    PdfView.PDFViewListener,
    StrokeRenderer,
    ToolListener {


    var floatingToolContainer: FloatingToolContainer? = null
    var drawingSurface: HenaDrawingSurfaceView? = null
    var toolbarLayout: WritingToolbarLayout? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var recordingToolbar: RecordingToolbarSetLayout? = null
    var pdfView: AnnotationPDFView? = null
    var secondaryPdfView: AnnotationPDFView? = null
    var indexInDocument = -1

    /**
     * Returns the first element whose hit area contains the point, so the order of checks decides
     * which one wins where areas overlap. Scroll, ink, page history and gripper handles are tested
     * in raw view coordinates; null is returned when nothing matches.
     */
    override fun findHandlerAt(point: PointF): DrawingGestureSession? {
        if (scrollHandle?.hitTest(point) == true) return scrollHandle
        if (inkController?.hitTest(point) == true) return inkController
        if (pageHistoryHandle?.hitTest(point) == true) return pageHistoryHandle
        if (gripperHandle?.hitTest(point) == true) return gripperHandle
        // The floating toolbar is tested in shifted coordinates, so a copy is offset and the
        // caller's point stays unchanged for the checks after it.
        val localP = PointF(point.x, point.y)
        val toolbarHeight =
            if (toolbarLayout?.visibility == View.VISIBLE) toolbarLayout?.height?.toFloat() ?: 0f else 0f
        // In full view mode the toolbar height is added to the y offset; in other modes only the
        // left and top offsets apply. A hidden toolbar counts as zero height.
        if (ConfigManager.getViewMode() == ViewMode.FULL) localP.y += toolbarHeight
        localP.x += getGlobalLeft().toFloat()
        localP.y += getViewTopOffset().toFloat()

        if (floatingToolContainer?.hitTest(localP) == true && floatingToolContainer?.visibility == View.VISIBLE) {
            // The toolbar height used for the hit is handed to the container so its drag math uses
            // the same offset.
            floatingToolContainer?.setToolbarAreaHeight(toolbarHeight)
            return floatingToolContainer
        }

        // A hit on the popup note only claims the touch where the note is not movable at that
        // point; movable spots fall through to the scale lock checks.
        if (popupNoteContainer?.hitTest(point) == true) {
            if (!isMovableAt(point)) {
                return popupNoteContainer
            }
        }

        // The main view's scale lock is checked before the popup note view's, so it wins where
        // both overlap.
        val scaleLock = pdfView?.scaleLockLayout?.takeIf { it.hitTest(point) }
        if (scaleLock != null) return scaleLock

        val decorationHit =
            getPopupNotePdfView()?.scaleLockLayout?.takeIf { it.hitTest(point) }
        return decorationHit
    }

    var dragImage: ImageView? = null

    var isAttached = false
    var currentPage: Int = 0


    override fun handleTouch(event: MotionEvent, flag: Boolean): Boolean =
        gestureListener?.handleTouch(event, flag) ?: false
    override fun onDown(event: MotionEvent): Boolean =
        gestureListener?.onDown(event) ?: false
    override fun onShowPress(event: MotionEvent) {
        gestureListener?.onShowPress(event)
    }
    override fun onDoubleTap(event: MotionEvent): Boolean =
        gestureListener?.onDoubleTap(event) ?: false

    var dragStartPoint: PointF = PointF()
    var dragStarted = false

    /**
     * Resets the drag state on every new three-finger touch; currentPage is reused here as a move
     * counter.
     */
    override fun onThreeFingerBegin(y: Float, x1: Float, x2: Float): Boolean {
        dragStarted = false
        currentPage = 0
        dragStartPoint = PointF((x1 + x2) / 2, y)

        val popup = popupNoteContainer
        val loc = Rect()

        popup?.getGlobalVisibleRect(loc)
        loc.offset(0, 0)
        // Accepts the gesture only when the popup note is visible and both finger x positions at
        // height y lie inside its on-screen rectangle. The run block stores the note position and
        // the touch centroid as drag anchors, and is reached only when every earlier check passes.
        return popup != null
                && popup.visibility == View.VISIBLE
                && loc.contains(x1.toInt(), y.toInt())
                && loc.contains(x2.toInt(), y.toInt())
                && run {
            val originX = popup.x
            val originY = popup.y
            val touchCenter = PopupNoteContainerLayout.computeCentroid(y, x1, x2)
            popup.dragOrigin = PointF(originX, originY)
            popup.dragTouch = touchCenter
            true
        }
    }

    override fun onLayoutReady() {
        view?.post(FragmentStateRunnable(this, 1))
    }

    override fun onDragEnd(fromIndex: Int, toIndex: Int, x: Float, y: Float, dropped: Boolean) {
        dragImage?.setImageBitmap(null)
        dragImage?.visibility = View.GONE
    }

    lateinit var lastTouchPoint: PointF

    override fun onThreeFingerMove(y: Float, x1: Float, x2: Float) {
        // Movement must exceed 4 dp on both axes before a drag starts; at density 2.0 that is more
        // than 8 px in x and in y.
        val threshold = ViewMetrics.density * 4.0f
        val deltaX = Math.abs(dragStartPoint.x - (x1 + x2) / 2)
        val deltaY = Math.abs(dragStartPoint.y - y)
        // Once more than five move events have arrived, the drag starts even without enough
        // movement. dragStarted stays true until the next begin call.
        if ((deltaX > threshold && deltaY > threshold) || ++currentPage > 5) {
            dragStarted = true
        }
        if (!dragStarted) return
        if (isPopupNoteVisible()) {
            // Any stroke in progress is cancelled so the three-finger move does not also draw.
            drawingSurface?.cancelDrawing("onThreeFingerDraggingMoving")

            val popup = popupNoteContainer
            if (popup != null) {
                val currentTouch = PopupNoteContainerLayout.computeCentroid(y, x1, x2)
                val startPos = popup.dragOrigin
                if (startPos != null) {
                    val tp = popup.dragTouch
                    if (tp != null) {
                        // The new position is the stored note origin plus the centroid's movement
                        // since the drag began. For example, origin (100, 200) with the touch
                        // moved from (300, 300) to (320, 290) gives (120, 190). If either anchor
                        // is missing, the raw centroid is used as is.
                        val deltaX = currentTouch.x - tp.x
                        val deltaY = currentTouch.y - tp.y
                        currentTouch.x = startPos.x + deltaX
                        currentTouch.y = startPos.y + deltaY
                    }
                }
                // The offset is held fixed while the note is laid out again, so the move does not
                // also change its size.
                popup.popupNotePDFView?.setFixOffsetOnSizing(true)
                val sx = currentTouch.x
                val sy = currentTouch.y
                ConfigManager.recordScrollOffset(sx, sy)
                popup.relayout()
            }
        }
    }

    fun createViewConfig(): LayoutOptions {
        return LayoutOptions().apply {
            // Scrolling is turned off unless fit-width is set, and fit-width also turns on
            // two-page mode.
            scrollDisabled = !ConfigManager.viewerSettings.isFitWidth
            layoutMode = getPageLayoutMode()
            twoPage = ConfigManager.viewerSettings.isFitWidth
            horizontal = ConfigManager.viewerSettings.isHorizontal
            vertical = ConfigManager.viewerSettings.isVertical
            enabled = true
        }
    }
    var scrollHandle: ScrollController? = null
    var inkController: ScrollController? = null
    var pageHistoryHandle: PDFPageHistoryLayoutHandle? = null
    var pendingJump: AnnotationBlink? = null

    var gestureListener: GestureListener? = null
    var gripperHandle: PopupNoteGripperHandle? = null

    fun runWhenReady(callback: ActionCallback?) {
        val writingActivity = activity as? WritingViewActivity
        // The caller's callback runs only after the toolbar state is refreshed, once the activity
        // reports it is ready. If the activity is not a WritingViewActivity, neither runs.
        writingActivity?.runWhenReady(object : ActionCallback {
            override fun onFinished() {
                refreshToolbarState()
                callback?.onFinished()
            }
        })
    }
    fun getNoneSelectionMenu(): PopupNoneSelectionMenuContainerLayout? {
        return popupMenuContainer?.noneSelMenuLayout
    }

    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }

    inner class PdfViewListener : AnnotationPDFView.Listener {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    override fun onFailure(code: Int, error: Throwable) {
        // A failure drops any pending jump.
        if (pendingJump != null) {
            pendingJump = null
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        isAttached = true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        positionFloatingToolbar()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutId = R.layout.writing_fragment_main
        return inflater.inflate(layoutId, container, false).also {
            // Screen metrics are refreshed before the view is returned, so ViewMetrics.density is
            // current for later gesture thresholds.
            ViewMetrics.updateScreenMetrics(requireContext())
        }
    }

    override fun onDestroy() {
        // The activity's data holder is detached from this fragment before it is destroyed.
        getActivityDataHolder()?.listener = null
        super.onDestroy()
        requireContext()
    }

    override fun onDestroyView() {
        // Detach the UI task runner and drop its pending callbacks
        val taskRunner = TaskRegistry.uiTaskRunner
        // The runner's target is cleared and its queued callbacks are dropped before resources are
        // released, so no queued task runs against a torn-down view.
        taskRunner.targetRef = WeakReference(null)
        taskRunner.handler?.removeCallbacksAndMessages(null)
        taskRunner.handler = null
        releaseResources()
        super.onDestroyView()
        // FileHelper is marked not ready only after the view is destroyed.
        FileHelper.isReady = false
    }

    override fun onDetach() {
        super.onDetach()
        isAttached = false
    }

    override fun onResume() {
        super.onResume()
        Log.d("WritingUIstatus", "Fragment: OnResume")
        setupWritingView()
    }

    override fun onStop() {
        super.onStop()
        Log.d("WritingUIstatus", "Fragment: OnStop")
        requireContext()
    }
    fun showPageSliderGuide(from: Int, to: Int, total: Int) {
        val page = guideContainer?.pageSliderMovingGuideView
        if (page != null) {
            // A single page shows as "5"; a range shows as "5 - 7". The total shows as "/ 12".
            val text = if (from == to) from.toString() else String.format("%d - %d", from, to)
            val v = page.pageNumView
            if (v != null) {
                val currentText = v.text
                // Text is set only when it changes, to avoid needless relayout while the slider
                // moves.
                if (currentText != text) {
                    v.text = text
                }
            }
            val s = String.format("/ %d", total)
            val v2 = page.maxPageNumView
            if (v2 != null) {
                val currentText2 = v2.text
                if (currentText2 != s) {
                    v2.text = s
                }
            }
        }
        // The guide is shown even when its text views are missing.
        val guide = guideContainer?.pageSliderMovingGuideView
        if (guide != null) {
            guide.visibility = View.VISIBLE
        }
    }

    fun getPopupNotePdfView(): AnnotationPDFView? {
        return popupNoteContainer?.popupNotePDFView
    }

    /**
     * With isMasking set, only masking and annotation-masking objects are removed. Otherwise every
     * type except image, text box, masking and hyperlink is removed, plus images and text boxes
     * that exist in the page's image or text box stores.
     */
    fun clearMaskingAnnotations(isMasking: Boolean) {
        pdfView?.let {
            val pagesCount = it.pageCounts
            for (i in 0 until pagesCount) {
                val pageModel = it.getPageModel(i)
                pageModel?.let { model ->
                    val keysToRemove = mutableListOf<String>()
                    val annotations = model.store.queryObjects("getAllMaskingAnnotationKeys")
                    for (annotation in annotations) {
                        var isMatchingType = false
                        if (isMasking) {
                            isMatchingType = annotation.type == AnnotationType.masking.value ||
                                    annotation.type == AnnotationType.annotationMasking.value
                        } else {
                            isMatchingType = annotation.type != AnnotationType.imageFile.value &&
                                    annotation.type != AnnotationType.textbox.value
                                    && annotation.type != AnnotationType.masking.value
                                    && annotation.type != AnnotationType.annotationMasking.value
                                    && annotation.type != AnnotationType.hyperlink.value
                            if (annotation.type == AnnotationType.imageFile.value ||
                                annotation.type == AnnotationType.textbox.value
                            ) {
                                // One key can be added twice if it is found in both stores, and
                                // once more by the type match.
                                if (model.images.getObject(annotation.key) as CroppedImageObject? != null) {
                                    keysToRemove.add(annotation.key)
                                }
                                if (model.textBoxes.getObject(annotation.key) as TextBox? != null) {
                                    keysToRemove.add(annotation.key)
                                }
                            }
                        }
                        if (isMatchingType) {
                            keysToRemove.add(annotation.key)
                        }
                    }
                    // The query results in the store are cleared for every page, whether or not
                    // anything is removed.
                    model.store.clear()
                    if (keysToRemove.isNotEmpty()) {

                        // Removal goes through the undo stack, so one undo restores all removed
                        // objects on that page. Pages with nothing to remove are neither changed
                        // nor redrawn.
                        it.performUndoableAction(
                            RemoveObjectCommand(
                                keysToRemove,
                                it.getCurDocumentKey(),
                                model.pageKey
                            )
                        )
                        // Masking-only removal redraws just the masking layer; any other removal
                        // redraws the whole page.
                        it.refreshPageDrawing(
                            i,
                            if (isMasking) RefreshTarget.MASKING else RefreshTarget.ALL,
                            true,
                            true
                        )
                    }
                }
            }
        }
    }

    var guideContainer: GuideViewContainer? = null
    var popupMenuContainer: PopupMenuViewContainer? = null
    }
