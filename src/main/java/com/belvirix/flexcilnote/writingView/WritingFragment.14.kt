package com.belvirix.flexcilnote.writingView

import action.ActionListener
import al.q_2
import android.graphics.PointF
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.u_2
import androidx.fragment.app.Fragment
import com.belvirix.flexciljsonmodel.jsonmodel.document.Reference2
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayerControlLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.doctabbar.DocTabListViewLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.GuideViewContainer
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import undo.RemoveObjectCommand
import controller.WritingController
import app.document.core.DocumentManager
import documents.ItemEventListener
import app.document.core.RecentDocuments
import drawing.DrawingLayer
import pdf.gesture.GestureListener
import history.UndoStack
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import app.input.ToolKind
import input.ToolSelector
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import layout.PageLayoutMode
import model.AnnotationType
import app.drawing.model.ShapeType
import app.drawing.model.ToolMode
import pdfview.PdfView
import writing.pen.PenManager
import app.drawing3.StrokeRenderer
import app.settings.ConfigManager
import app.editing.TextBoxEditorManager
import app.writing.listeners.DelegatingCallback
import writinghelper.FragmentLaunchTask
import app.writing.listeners.FragmentStateRunnable
import app.writing.listeners.NoOpStringCallback
import app.writing.listeners.OpenDocumentTask
import app.writing.listeners.ToolListener
import app.writing.listeners.WritingViewCallbacks

class WritingFragment :
    Fragment(),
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
    var pdfView: AnnotationPDFView? = null
    var drawingSurface: HenaDrawingSurfaceView? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null

    var docTabList: DocTabListViewLayout? = null

    var isPopupVisible: Boolean = false

    var imageView: ImageView? = null

    var consumeNextTouch: Boolean = false

    lateinit var lastTouchPoint: PointF
    var gestureListener: GestureListener? = null

    lateinit var editMode: ObjectEditMode
    var active: Boolean = false
    var guideContainer: GuideViewContainer? = null
    lateinit var actionHistory: UndoStack
    var dataSource: WritingViewCallbacks? = null
    var bottomBar: LinearLayout? = null
    var toolBarLayout: LinearLayout? = null
    var writingController: WritingController? = null
    var recordingToolbar: RecordingToolbarSetLayout? = null
    var audioPlayerContainer: AudioPlayerUIContainer? = null
    var lowLatencySurface: LowLatencySurfaceView? = null
    var floatingToolContainer: FloatingToolContainer? = null

    fun switchDocument(docKey: String) {
        val actualKey = RecentDocuments.removeKey(docKey)
        // Only when the requested key is the document already open is an open task posted with the
        // key returned by RecentDocuments.removeKey; posting defers it until the current view pass
        // finishes.
        if (docKey == pdfView?.getCurDocumentKey()) {
            view?.post(OpenDocumentTask(this, actualKey))
        } else {
            docTabList?.scrollToDocument(null)
            refreshToolbarLayout(false)
        }
        dataSource?.let {
            it.setItems(q_2.b(docKey))
        }
    }

    fun updateWritingRect(rect: Rect?) {
        if (ConfigManager.getIsHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        dataSource?.showPageMenu(-1, rect)
        if (!ConfigManager.getIsPenInputEnabled()) {
            updateToolbarMoreButton(false)
        }
    }

    override fun setCallback(listener: DelegatingCallback) {
        runWhenReady(listener)
    }

    // Removes the given object; for drawing and shape types all drawings and shapes of the page are removed.
    fun collectObjectKeys(
        objType: Int,
        key: String,
        pageId: String?,
    ) {
        val curView = pdfView ?: return
        // Without a page id there is no page to resolve, so nothing is removed.
        if (pageId == null) {
            return
        }
        val pdfDocumentItem = curView.pdfDocumentItem ?: return
        val pageIndex = pdfDocumentItem.getPageIndex(pageId)
        val keys = ArrayList<String>()
        if (objType != AnnotationType.drawingBallPen.value &&
            objType != AnnotationType.drawingHighlighter.value && objType != AnnotationType.shape.value
        ) {
            // The key is copied into a new String through a char array before it is stored in the
            // command.
            val charArray = key.toCharArray()
            val selKey = String(charArray)
            keys.add(selKey)
        } else {
            // For drawing and shape types the passed key is ignored; every drawing key and then
            // every shape key on the page goes into one command, so a single undo restores them
            // all.
            val pageObj = curView.getPageModel(pageIndex) ?: return
            val drawingKeys = ArrayList<String>()
            // Each acquireEntries call is paired with releaseEntries right after the loop; keys
            // are copied out first so nothing from the collection is used once it is released.
            for (objEntry in pageObj.getDrawings().acquireEntries("getDrawingObjKeyList")) {
                drawingKeys.add(objEntry.value.getObjectKey())
            }
            pageObj.getDrawings().releaseEntries()
            keys.addAll(drawingKeys)
            val shapeKeys = ArrayList<String>()
            for (objEntry in pageObj.getShapes().acquireEntries("getShapeObjKeyList")) {
                shapeKeys.add(objEntry.value.getObjectKey())
            }
            pageObj.getShapes().releaseEntries()
            keys.addAll(shapeKeys)
        }
        val curDocumentKey = curView.getCurDocumentKey()
        // Going through performUndoableAction makes the removal undoable; the page is then redrawn
        // on all layers.
        val removeObjCommand = RemoveObjectCommand(keys, curDocumentKey, pageId)
        curView.performUndoableAction(removeObjCommand)
        curView.refreshPageDrawing(pageIndex, DrawingLayer.ALL, true, true)
    }

    fun handleBackAction() {
        // While u_2.g is set the pending callback is cleared and no tool is changed.
        if (u_2.g) {
            runWhenReady(null)
            return
        }
        // With all annotations hidden, tool actions switch the writing view to fullscreen instead
        // of selecting a tool.
        if (ConfigManager.getIsHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        PenManager.selectStickyNoteTool()
        // The more button is refreshed on the toolbar when pen input is off and on the floating
        // tool container when it is on.
        if (!ConfigManager.getIsPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    override fun onThreeFingerEnd() {
        popupNoteContainer?.let { layout ->
            layout.referenceSource = null
            layout.referenceTarget = null
            val popupNotePDFView = layout.getPopupNotePDFView()
            if (popupNotePDFView != null) {
                popupNotePDFView.setFixOffsetOnSizing(false)
                if (popupNotePDFView.isLayoutPending()) {
                    popupNotePDFView.performPendingLayout()
                }
            }
        }
    }

    override fun onPageSelected(pageIndex: Int) {
        val activity = activity
        if (activity is WritingViewActivity) {
            activity.sideContainer?.setCurrentIndex(pageIndex)
            val annoId = pdfView?.getPageAnnotationId(pageIndex)
            activity.sideContainer?.setCurrentAnnoId(annoId)
        }
    }

    fun applyReferences(refList: List<Reference2>) {
        val popupView = popupNotePdfView()
        val mainPages = ArrayList<String>()
        val popupPages = ArrayList<String>()
        var affectMain = false
        var affectPopup = false

        // Entries missing any document or page key are skipped entirely, so their references are
        // neither removed nor their files deleted.
        for (entry in refList) {
            val sourceDocKey = entry.source.documentKey ?: continue
            val sourcePageKey = entry.source.pageKey ?: continue
            val destDocKey = entry.destination.documentKey ?: continue
            val destPageKey = entry.destination.pageKey ?: continue
            // One entry can touch both views: source and destination are each checked against the
            // main and the popup document, and a page may be listed twice.
            if (sourceDocKey == pdfView?.getCurDocumentKey()) {
                mainPages.add(sourcePageKey)
                affectMain = true
            }
            if (sourceDocKey == popupView?.getCurDocumentKey()) {
                popupPages.add(sourcePageKey)
                affectPopup = true
            }
            if (destDocKey == pdfView?.getCurDocumentKey()) {
                mainPages.add(destPageKey)
                affectMain = true
            }
            if (destDocKey == popupView?.getCurDocumentKey()) {
                popupPages.add(destPageKey)
                affectPopup = true
            }
            when {
                // When source and destination share a document, the reference is removed once from
                // that document rather than twice.
                sourceDocKey == destDocKey -> {
                    val session = DocumentManager.get(sourceDocKey)
                    session?.removeRef(entry)
                }
                else -> {
                    DocumentManager.get(sourceDocKey)?.removeRef(entry)
                    DocumentManager.get(destDocKey)?.removeRef(entry)
                }
            }
            entry.deleteFile()
        }
        if (affectMain) {
            // The document is reloaded once before the per-page refresh so bookmark indexes are
            // computed from the updated data.
            pdfView?.pdfDocumentItem?.reload()
            for (pageId in mainPages) {
                pdfView?.let {
                    val doc = it.pdfDocumentItem
                    if (doc != null) {
                        val pageIndex = doc.getPageIndex(pageId)
                        it.refreshPageBookmarks(pageIndex)
                    }
                }
                activityDataHolder()?.refreshPage(pageId)
            }
            pdfView?.invalidate()
        }
        if (affectPopup) {
            popupView?.pdfDocumentItem?.reload()
            for (pageId in popupPages) {
                popupView?.let {
                    val doc = it.pdfDocumentItem
                    if (doc != null) {
                        val pageIndex = doc.getPageIndex(pageId)
                        it.refreshPageBookmarks(pageIndex)
                    }
                }
            }
            popupView?.invalidate()
        }
    }

    fun activateAlternateTool() {
        if (ConfigManager.getIsHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        PenManager.selectAlternateTool()
        if (!ConfigManager.getIsPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    override fun startMainTask() {
        val loader = FragmentLaunchTask(this, null)
        CoroutineScope(Dispatchers.Main).launch(block = loader)
    }

    override fun dismissPopup() {
        dataSource?.dismissPopup()
    }

    override fun requestAddObject(
        rcGlobal: Rect,
        onAddedObject: AnnotationPDFView.StickyNoteCreator,
    ) {
        // requireActivity throws when the fragment is detached; outside WritingViewActivity no
        // popup is shown.
        val activity = requireActivity()
        val writeActivity =
            if (activity is WritingViewActivity) {
                activity
            } else {
                null
            }
        writeActivity?.showObjectAddPopup(rcGlobal, null, true, onAddedObject, NoOpStringCallback.INSTANCE)
    }

    fun zoomView(
        factor: Float,
        inPopup: Boolean,
    ) {
        val targetView =
            if (inPopup) {
                popupNotePdfView() ?: return
            } else {
                pdfView ?: return
            }
        // Clamp the new zoom to the view's limits, at most 10x and at least 1x.
        val newZoom = max(min(1.0f, targetView.minZoom), min(min(10.0f, targetView.maxZoom), targetView.zoom * factor))
        // Starting a zoom while an animation, fling or scroll is still running would fight over
        // the same view state, so the request is dropped.
        val isBusy = targetView.animationManager.isAnimating ||
            targetView.animationManager.isFlinging || targetView.animationManager.isScrolling
        if (isBusy) {
            return
        }
        if (isPopupVisible) {
            return
        }
        val centerX = targetView.width / 2.0f
        val centerY = targetView.height / 2.0f
        // The 120 ms animation length matches the 120 ms delay below, so the deferred runnable
        // fires once the zoom animation is expected to finish.
        targetView.zoomAnimator.animateZoomTo(120L, centerX, centerY, targetView.pageStartX, newZoom)
        // Set before the animation starts so that a second zoom request arriving within those 120
        // ms returns early instead of stacking another animation.
        isPopupVisible = true
        targetView.postDelayed(
            FragmentStateRunnable(this, 2),
            120L,
        )
    }

    fun handleViewAction(anchor: View?) {
        if (ConfigManager.getIsHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        anchor?.let {
            val rect = Rect()
            it.getGlobalVisibleRect(rect)
            dataSource?.showAnchorPopup(it, rect)
        }
        if (!ConfigManager.getIsPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    override fun clearPendingCallback() {
        runWhenReady(null)
    }

    override fun cancelStickerEdit() {
        val activity = requireActivity()
        val writeActivity =
            if (activity is WritingViewActivity) {
                activity
            } else {
                null
            }
        if (writeActivity != null) {
            if (writeActivity.isSideContainerMode()) {
                writeActivity.sideContainer?.stickerContainer?.cancelEdit()
            } else {
                writeActivity.stickerContainer?.cancelEdit()
            }
        }
    }

    override fun setMode(mode: Int) {
        goToPageWithSelection(mode, false, false)
    }

    fun currentTouchTarget(): ToolKind {
        // A drawing tool or a pending consumed touch always routes input to the pen; otherwise
        // Hena mode or the laser tool routes it to Hena, and pen-only mode still forces the pen.
        if (!PenManager.isDrawingToolActive() && !consumeNextTouch) {
            if (!ConfigManager.getIsHenaModeEnabled() && PenManager.toolMode != ToolMode.toolMode_laser) {
                if (ConfigManager.getIsPenOnlyMode()) {
                    return ToolKind.PEN
                }
                return ToolKind.NONE
            }
            return ToolKind.HENA
        }
        return ToolKind.PEN
    }

    fun activateShapeMode(
        anchor: View?,
        alternate: Boolean,
    ) {
        when {
            ConfigManager.getIsHideAllAnnotations() -> {
                setWritingViewFullscreen(true)
                return
            }
            // Any non-plain shape type opens the popup when requested alternately; in every branch
            // except hidden annotations the shape tool is then selected.
            alternate && PenManager.getShapeType() !=
                ShapeType.shape -> {
                anchor?.let {
                    val anchorRect = Rect()
                    it.getGlobalVisibleRect(anchorRect)
                    dataSource?.showSharePopup(anchorRect)
                }
            }
            anchor != null &&
                PenManager.isShapeMode() -> {
                val anchorRect = Rect()
                anchor.getGlobalVisibleRect(anchorRect)
                dataSource?.showSharePopup(anchorRect)
            }
            else -> {
                // Without a popup to show, the canvas is cleared before the shape tool takes over.
                drawingSurface?.clearCanvas("performShapeMode")
            }
        }

        PenManager.selectShapeTool()
        if (!ConfigManager.getIsPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    override fun lowLatencySurfaceView(): LowLatencySurfaceView? = lowLatencySurface

    override fun isPageShown(pageIndex: Int): Boolean = isPageDisplayed(pageIndex)

    override fun onAxisMove(
        axis: Int,
        value: Float,
    ): Boolean {
        // Axis events are consumed by object editing: while any edit mode is active they are not
        // forwarded to the gesture listener.
        if (editMode !=
            ObjectEditMode.NONE
        ) {
            return false
        }
        return gestureListener?.onAxisMove(axis, value) ?: false
    }

    fun pageLayoutMode(): PageLayoutMode {
        var mode = ConfigManager.getViewerSettings().getPageLayoutMode()
        // The split popup is always laid out one page at a time, whatever the viewer setting says.
        if (isSplitPopupMode()) {
            if (mode != PageLayoutMode.ONE_PAGE) {
                mode = PageLayoutMode.ONE_PAGE
            }
        } else if (mode == PageLayoutMode.TWO_PAGE) {
            if (context != null && isVisible) {
                val orientation = resources.configuration.orientation
                // 2 is Configuration.ORIENTATION_LANDSCAPE; two-page layout is kept only in
                // landscape, and only when the fragment is attached and visible, since resources
                // need a context.
                if (orientation != 2) {
                    mode = PageLayoutMode.ONE_PAGE
                }
            }
        }
        return mode
    }

    fun applyReferenceChanges(records: List<Reference2>) {
        val popupView = popupNotePdfView()
        // For each reference the destination side gets a link and a redraw of all layers, while
        // the source side gets a highlight and only the marker layer is redrawn; both the main and
        // the popup view are handled when they show the matching document.
        for (entry in records) {
            val isOpenDoc = entry.destination.documentKey == pdfView?.getCurDocumentKey()
            if (isOpenDoc) {
                pdfView?.ensureAnnotationManager(entry.source.pageIndex)
                pdfView?.pdfDocumentItem?.addLinkRef(entry, true)
                pdfView?.refreshPageDrawing(entry.destination.pageIndex, DrawingLayer.ALL, true, true)
            }
            if (entry.destination.documentKey == popupView?.getCurDocumentKey()) {
                popupView?.ensureAnnotationManager(entry.source.pageIndex)
                popupView?.pdfDocumentItem?.addLinkRef(entry, true)
                popupView?.refreshPageDrawing(entry.destination.pageIndex, DrawingLayer.ALL, true, true)
            }
            val sameDocForSource = entry.source.documentKey == pdfView?.getCurDocumentKey()
            if (sameDocForSource) {
                pdfView?.ensureAnnotationManager(entry.source.pageIndex)
                pdfView?.pdfDocumentItem?.addHighlightRef(entry, true)
                pdfView?.refreshPageDrawing(entry.source.pageIndex, DrawingLayer.MARKER, true, true)
            }
            if (entry.source.documentKey == popupView?.getCurDocumentKey()) {
                popupView?.ensureAnnotationManager(entry.source.pageIndex)
                popupView?.pdfDocumentItem?.addHighlightRef(entry, true)
                popupView?.refreshPageDrawing(entry.source.pageIndex, DrawingLayer.MARKER, true, true)
            }
            // Saved after both views are updated, and recording URIs on both ends are handled for
            // every entry, whether or not a view showed it.
            entry.saveReference()
            handleRecordingUri(entry.source.uri)
            handleRecordingUri(entry.destination.uri)
        }
    }

    override fun onSelectionRectAt(index: Int) {
        dataSource?.selectPage(index)
    }

    // Moves the latest redo action back onto the undo stack.
    override fun redo() {
        val history = actionHistory
        val redoStack = history.redoStack
        if (!redoStack.isEmpty()) {
            // Non-empty was checked just above, so pop cannot return null here.
            val action = redoStack.pop()!!
            history.undoStack.push(action)
        }
        val undoCnt = actionHistory.undoCount()
        val redoCnt = actionHistory.redoCount()
        pdfView?.notifyStateChanged(redoCnt, undoCnt, false)
    }

    fun audioPlayerControl(): AudioPlayerControlLayout? = audioPlayerContainer?.getAudioPlayerView()

    enum class ObjectEditMode {
        NONE,
        DRAG_OBJECT_SELECTION,
        MOVING_OBJECT,
        RESIZING_LT,
        RESIZING_LB,
        RESIZING_RT,
        RESIZING_RB,
        ROTATE_OBJECT,
        RESIZING_L,
        RESIZING_T,
        RESIZING_R,
        RESIZING_B,
        SIDES_CONTROL,
        LINE_START,
        LINE_END,
        LINE_CONTROL,
    }

    inner class PdfViewListener : AnnotationPDFView.OnActionListener {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    inner class ItemChangeListener : ItemEventListener {
        override fun onItemValueChanged(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onItemSelected(id: String) {
            refreshToolbarLayout(false)
        }
    }
}
