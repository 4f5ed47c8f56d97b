package com.belvirix.flexcilnote.writingView

import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.PointF
import android.util.ArrayMap
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.WritingToolbarLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.GuideViewContainer
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.PopupMenuViewContainer
import com.belvirix.flexcilnote.writingView.writingContent.annotation.BlinkAnnotationView
import com.belvirix.flexcilnote.writingView.writingContent.annotation.PDFLoadingProgressLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupPdfTextMenuContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import app.audio.AudioPlayer
import cache.RenderCache
import app.document.core.TextCallback
import app.control.ViewMetrics
import app.editing.TextBoxEditorManager
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import input.ToolSelectionManager
import input.WritingInputListener
import kotlin.jvm.internal.Ref
import app.modal.ModalCallback
import app.input.ModeChangeListener
import pdfview.PdfView
import writing.pen.PenManager
import app.popup.container.LongPressHelper
import app.gesture.GestureClassifier
import app.gesture.PointBounds
import app.drawing3.StrokeRenderer
import app.settings.ConfigManager
import tap.TapPointData
import undo.UndoAction
import undo.UndoStack
import writing.DocumentState
import app.writing.listeners.PopupLongPressTask
import app.writing.listeners.ToolListener
import app.writing.listeners.WritingFragmentTask
import app.writing.listeners.WritingViewCallbacks

class WritingFragment : Fragment(),
    DrawingGestureHandler,
    ToolSelectionManager.Listener,
    GestureConnectorView.MovableHitTester,
    GestureConnectorView.LongpressHitTester,
    GestureConnectorView.ThreeFingerListener, GestureListener,
    TextBoxEditorManager.EditorCallbacks,
    ModeChangeListener,
    WritingInputListener,
    PdfView.Callback,
    StrokeRenderer,
    ToolListener

{
    lateinit var actionHistory: UndoStack
    lateinit var lastTouchPoint: PointF
    var secondaryPdfView: AnnotationPDFView? = null
    var blinkAnnotationView: BlinkAnnotationView? = null
    var bitmapState: Bitmap? = null

    var gestureConnectorView: GestureConnectorView? = null
    var gestureState: LongPressHelper? = null

    var pdfView: AnnotationPDFView? = null

    var toolbarLayout: WritingToolbarLayout? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null

    var loadingProgressLayout: PDFLoadingProgressLayout? = null
    var popupMenuContainer: PopupMenuViewContainer? = null

    var drawingSurface: HenaDrawingSurfaceView? = null

    var guideContainer: GuideViewContainer? = null
    var leftToolButton: ImageButton? = null

    var audioPlayerContainer: AudioPlayerUIContainer? = null

    var floatingToolContainer: FloatingToolContainer? = null

    var floatingButton: ImageButton? = null

    var dataSource: WritingViewCallbacks? = null

    var docTabDragImage: ImageView? = null
    var dragImage: ImageView? = null
    lateinit var dragStartPoint: PointF
    var active: Boolean = false

    override fun getCanvasSize(): Size {
        // Falls back to the screen size while the gesture view is not yet attached.
        return if (gestureConnectorView != null) {
            Size(
                gestureConnectorView!!.width,
                gestureConnectorView!!.height
            )
        } else {
            ViewMetrics.screenSize
        }
    }

    override fun undoAnnotation() {
        // Move the latest action from the undo stack to the redo stack
        val history = actionHistory
        val undoStack = history.undoStack
        // An empty undo stack gives no action and an annotation index of -1, but applyUndo is
        // still called for the current page.
        val undoAction: UndoAction?
        if (undoStack.isEmpty()) {
            undoAction = null
        } else {
            // The popped action is pushed onto the redo stack before the view is updated, so a
            // redo can restore it.
            undoAction = undoStack.pop()
            history.redoStack.push(undoAction)
        }
        val annoIndex = undoAction?.annotationIndex ?: -1

        // Get the page index for the action
        val pageIndex = actionHistory.getPageIndex()

        pdfView?.applyUndo(pageIndex, annoIndex, true)
    }

    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    override fun addPoint(
        point: PointF?,
        pageIndex: Int,
        zoomLevel: Float,
        scaleFactor: Float,
        drawOverlay: Boolean
    ) {
        // The point object is shifted in place into writing-view coordinates, so the caller's
        // PointF is changed too.
        val pointFFromNoteViewToWritingView = point?: return;
        // Without a drag image there is nothing to move, and the point is left untouched.
        if(dragImage==null){
            return
        }
        pointFFromNoteViewToWritingView.x -= getGlobalLeft().toFloat()
        pointFFromNoteViewToWritingView.y -= getViewTopOffset().toFloat()

        dragImage?.x = pointFFromNoteViewToWritingView.x
        dragImage?.y = pointFFromNoteViewToWritingView.y
        dragImage?.invalidate()
    }

    fun updatePopupMenus(hidden: Boolean) {
        val container = popupMenuContainer ?: return
        // The menus are only queried after the container has been inflated.
        if (!container.isInflated) {
            return
        }

        getPdfTextMenu()?.let { layout ->
            if (layout.visibility == View.VISIBLE) {
                layout.fadeOut(hidden)
            }
        }

        getObjectMenu()?.let { menu ->
            if (menu.visibility == View.VISIBLE) {
                menu.hideWithFade(hidden)
            }
        }

        getNoneSelectionMenu()?.let { menu ->
            if (menu.visibility == View.VISIBLE) {
                menu.setAnimatedVisibility(hidden)
            }
        }
    }

    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }

    override fun getViewportState(touchEvent: MotionEvent?): TapPointData? {
        val recipientInfo = touchEvent?.let {
            val coordinates = PointF(it.x, it.y)
            findPdfViewAt(
                coordinates
            )
        }
        // A touch that falls outside every PDF view, or a null event, yields null instead of
        // viewport data.
        val targetPdfView = recipientInfo?.first ?: return null
        return TapPointData().apply {
            this.zoom = targetPdfView.zoom
            offset = PointF(
                targetPdfView.currentXOffset.toFloat(),
                targetPdfView.currentYOffset.toFloat()
            )
        }
    }

    override fun requestLayoutRefresh() {
        view?.post(
            WritingFragmentTask(
                this,
                1,
            )
        )
    }

    override fun onGestureTrajectory(gesture: GestureClassifier.GestureType, trajectory: PointBounds): Boolean {
        val pdfView = secondaryPdfView ?: return false
        val b3 = pdfView.handleGestureTrajectory(trajectory)
        // The canvas is cleared only when the gesture was handled.
        if (b3) {
            drawingSurface?.clearCanvas("onGestureCornerBracket")
        }
        return b3
    }

    fun getObjectMenu(): PopupObjectMenuContainerLayout? =
        popupMenuContainer?.objectMenuLayout

    fun clearSelections() {
        // Only one selection is cleared: the main view's if it has one, otherwise the popup
        // note's.
        if (pdfView?.hasSelection() == true) {
            pdfView?.refreshView("unselection", false)
        } else if (popupNoteContainer?.popupNotePDFView?.hasSelection() == true) {
            popupNoteContainer?.popupNotePDFView?.refreshView("unselection", false)
        }
        showSelectionPopup()
    }

    override fun isMovableAt(point: PointF): Boolean {
        // An open audio item list makes every point movable, whether or not the player is visible.
        val audioPlayerControl = getAudioPlayerControl()
        if (audioPlayerControl?.isAudioItemListShowing() == true) {
            return true
        }
        val playerControl = getAudioPlayerControl() ?: return false
        if (playerControl.visibility != View.VISIBLE) {
            return false
        }
        val localRect = ViewMetrics.getRectInWritingView(playerControl.audioPlayController)
        // Otherwise only the player controller's rectangle, plus the settings list when it is
        // showing, counts as movable.
        return localRect.contains(point.x.toInt(), point.y.toInt()) || (
                playerControl.isAudioItemListShowing() &&
                        ViewMetrics.getRectInWritingView(playerControl.audioItemSettingList).contains(point.x.toInt(), point.y.toInt())
                )
    }

    override fun onTouchReleased(event: MotionEvent) {
        // Every release ends a drag or pinch and restores full toolbar opacity.
        dragPinchActive = false
        toolbarLayout?.alpha = 1.0f
        val pdfView = secondaryPdfView
        if (pdfView != null) {
            val AnnotationView = pdfView.getPageAnnotationView(pdfView.currentPageIndex)
            if (AnnotationView != null) {
                if (AnnotationView.lassoMode) {
                    // The lasso is reopened, its points are emptied, and it gets a fresh path with
                    // the current pen stroke scale, so the next lasso starts clean.
                    val selector = AnnotationView.lassoSelector.apply {
                        closed = false
                        points.clear()
                    }
                    val strokeWidth = PenManager.getPenStrokeScale()
                    selector.pathBuilder.path = Path()
                    selector.pathBuilder.strokeWidth = strokeWidth
                    AnnotationView.splitEraserOverdrawPaths.clear()
                    AnnotationView.invalidate()
                }
                pdfView.invalidate()
                AnnotationView.clearSurfaceCache()
            }
            // Resetting the page index to -1 marks that no page is being touched until the next
            // press.
            pdfView.currentPageIndex = -1
        }
    }

    fun getPdfTextMenu(): PopupPdfTextMenuContainerLayout? =
        popupMenuContainer?.pdfTextMenuLayout

    fun clearAnnotationCaches() {
        // The shared map is cleared and then replaced, so any holder of the old reference sees it
        // empty.
        RenderCache.items.clear()
        RenderCache.items = ArrayMap()
        resetAnnotationCache(pdfView)
        resetAnnotationCache(getPopupNotePdfView())
    }

    override fun onCancelRequested() {
        cancelCurrentAction()
    }

    var dragPinchActive: Boolean = false
    var currentPage : Int = 0
    override fun onUriLinkClicked(uriLink: String) {
        openHyperlink(uriLink)
    }

    val activityDataHolder: DocumentState?
        get() {
            val activity = context as? WritingViewActivity

            return activity?.documentState
        }

    override fun onPerformAction() {
        dataSource?.performAction()
    }

    override fun getDefaultScale(): Float {
        return 1.0f
    }

    fun hideAudioPlayerControl() {
        // The player control is looked up only after inflation, so hiding never inflates it.
        if (audioPlayerContainer?.isInflated == true) {
            getAudioPlayerControl()?.visibility = View.GONE
        }
    }

    fun syncPlaybackPosition(isPlaying: Boolean, scrollToPage: Boolean) {
        // Nothing is synced when no audio item is current.
        val key = AudioPlayer.currentKey ?: return
        val seekPosition = AudioPlayer.seekPosition
        // A pending seek position takes precedence over the live playback position.
        val position = seekPosition ?: AudioPlayer.position
        pdfView?.updatePlaybackPosition(key, position, isPlaying, scrollToPage)
        getPopupNotePdfView()?.updatePlaybackPosition(key, position, isPlaying, scrollToPage)
    }

    override fun toggleAnnotationMode() {
        drawingSurface?.clearCanvas("changeLaserMode")
        pdfView?.refreshView("hideAllAnno", true)
        pdfView?.invalidate()
        getPopupNotePdfView()?.refreshView("hideAllAnno", true)
        getPopupNotePdfView()?.invalidate()

        // Hiding annotations switches to the laser tool. Showing them reselects the current tool,
        // and a second reselect follows when lasso mode is active.
        if (ConfigManager.isHideAllAnnotations()) {
            PenManager.selectLaserTool(true)
            Toast.makeText(context, R.string.msg_hide_annotation_mode, Toast.LENGTH_SHORT).show()
        } else {
            PenManager.reselectCurrentTool()
            if (PenManager.isLassoMode()) {
                PenManager.reselectCurrentTool()
            }
            Toast.makeText(context, R.string.msg_show_annotation_mode, Toast.LENGTH_SHORT).show()
        }

        floatingToolContainer?.updatePenToolWidth(true)
        refreshToolbarLayout(true)
        updateNavigationButtons()
    }

    fun positionFloatingToolbar() {

        val root: View? = floatingToolContainer
        val toolbarWidth = root?.width ?: 0
        val toolbarHeight = root?.height ?: 0
        val toolbarSize = Size(toolbarWidth, toolbarHeight)
        // Settings are loaded on demand, because the relative offset below is read from them.
        if (!ConfigManager.toolSettings.isLoaded()) {
            ConfigManager.toolSettings.load()
        }
        val maxLeft = ConfigManager.getNegativeMargin()
        // Calculate initial position from settings, screen bounds, and toolbar size
        val initialPos = PointF(
            ViewMetrics.screenSize.width * ConfigManager.toolSettings.getRelativeOffset().x,
            ViewMetrics.screenSize.height * ConfigManager.toolSettings.getRelativeOffset().y
        )

        // Calculate actual toolbar dimensions in pixels
        val toolbarDimensionPx = toolbarSize.width.coerceAtMost(toolbarSize.height).toFloat()
        // Only the smaller of the toolbar's width and height is used, so the box is treated as
        // square whatever its orientation. Example: a 60x400 toolbar with margin 8 gives 68 for
        // both extents.
        val actualToolbarWidth = toolbarDimensionPx + ConfigManager.getNegativeMargin()
        val actualToolbarHeight = toolbarDimensionPx + ConfigManager.getNegativeMargin()

        // Constrain to screen bounds
        val screenWidth = ViewMetrics.screenSize.width
        val screenHeight = ViewMetrics.screenSize.height
        val statusBarHeight = if (ConfigManager.viewerSettings.isStatusBarShown()) ViewMetrics.statusBarHeight else 0
        val bottomSystemChrome =
            if (ConfigManager.viewerSettings.isImmersive() || ConfigManager.viewerSettings.isFullScreen) 0 else ViewMetrics.navigationBarHeight

        val minTop = ViewMetrics.pentoolbarHeight.toFloat()
        val maxRight = screenWidth
        // The bottom limit adds the navigation bar height unless the viewer is immersive or full
        // screen, and subtracts the status bar height when the status bar is shown.
        val maxBottom = screenHeight + bottomSystemChrome - statusBarHeight

        when {
            // The right edge is checked first. The left clamp to maxLeft applies only when the
            // toolbar does not overflow the right side. If the toolbar is wider than the screen,
            // it is pushed right and can end up left of maxLeft.
            initialPos.x + actualToolbarWidth > maxRight -> {
                initialPos.x = maxRight - actualToolbarWidth
            }
            else -> {
                if (initialPos.x < maxLeft) {
                    initialPos.x = maxLeft
                }
            }
        }

        when {
            // Same rule vertically: the bottom overflow wins over the minTop clamp. Example:
            // screen height 2000, no bars, extent 68 and relative y 0.99 gives 1980, which is
            // pulled back to 1932.
            initialPos.y + actualToolbarHeight > maxBottom -> {
                initialPos.y = maxBottom - actualToolbarHeight
            }
            else -> {
                if (initialPos.y < minTop) {
                    initialPos.y = minTop
                }
            }
        }

        val initialLeft = initialPos.x
        val initialTop = initialPos.y

        // Store absolute pixel position
        floatingToolContainer?.x = initialLeft
        floatingToolContainer?.y = initialTop

        // Check folding state
        val foldState = ConfigManager.isStylusReady()
        floatingToolContainer?.let {
            // toggleRotation is called only when the folded state differs from isStylusReady.
            // Repeated calls therefore leave an already matching toolbar alone.
            if (it.folded != foldState) {
                it.toggleRotation(false)
            }
        }

        // Update pen tool width
        floatingToolContainer?.updatePenToolWidth(false)
    }

    override fun onPopupNoteLongPress(point: PointF): Boolean {
        val helper = gestureState
        // The first call only creates the helper at the press point and reports no long press.
        // Later calls in the same gesture then measure movement against that start point.
        if (helper == null) {
            gestureState = LongPressHelper(requireContext(), point)
            return false
        }
        val layout = popupNoteContainer ?: return false
        // Before the long press fires, only touches on the title bar count. Once it has fired, the
        // drag continues anywhere.
        if (!ViewMetrics.getRectInWritingView(layout.titleBar).contains(point.x.toInt(), point.y.toInt()) && !helper.isLongPressed) {
            return false
        }
        if (!helper.isLongPressed) {
            // Keep the long-press timer running only while the touch stays near the press point
            val startPoint = helper.startPoint
            val touchSlop = 18f
            // This is a square 18 px slop around the start point, not a circle, so a diagonal
            // drift of up to about 25 px still counts as staying put.
            val withinSlop = point.x >= startPoint.x - touchSlop && point.x <= startPoint.x + touchSlop &&
                    point.y >= startPoint.y - touchSlop && point.y <= startPoint.y + touchSlop
            val handler = helper.handler
            val longPressRunnable = helper.longPressRunnable
            if (withinSlop) {
                // The runnable is posted again on every move event inside the slop. Moving outside
                // cancels it and clears the long-press flag.
                handler.postDelayed(longPressRunnable, helper.longPressDelay)
            } else {
                handler.removeCallbacks(longPressRunnable)
                helper.isLongPressed = false
            }
        }
        if (helper.isLongPressed) {
            layout.titleBar?.setBtnVisible(false)
            getDropHereBottomPopup()?.show()
            val dragResult = Ref.ObjectRef<Any?>()
            // The drag image starts at the popup note's position only when no bitmap is cached
            // yet.
            if (bitmapState == null) {
                docTabDragImage?.x = layout.x
                docTabDragImage?.y = layout.y
            }
            // The drag work is posted to the view so it runs after this touch event returns. While
            // the press is active it returns true to claim the gesture.
            view?.post(PopupLongPressTask(this, layout, helper, dragResult, point))
            return true
        }
        return false
    }

    fun hidePopupNoteContainer() {
        if (isPopupNoteVisible()) {
            drawingSurface?.clearCanvas("hidePopupNoteContainer")
            popupNoteContainer?.setVisibleWithAnimation(false)
        }
    }

    override fun onPanelClosed() {
        (activity as? WritingViewActivity)?.updateLayout()
        // The toolbar is repositioned after the activity relayout, so the new screen bounds are
        // used.
        positionFloatingToolbar()
    }

    override fun onPanelHidden() {
        (activity as? WritingViewActivity)?.updateLayout()
        positionFloatingToolbar()
    }

    override fun requestFileDialog(message: String?, selectedKey: String?) {
        dataSource?.showDialog(message, selectedKey, true, object : ModalCallback {
            override fun onCancelled() {
                (requireActivity() as? WritingViewActivity)?.onDialogDismissed()
            }

            override fun onFileSelected(fileItemKey: String) {
                openFileItem(fileItemKey, null, null, true)
            }
        })
    }

}
