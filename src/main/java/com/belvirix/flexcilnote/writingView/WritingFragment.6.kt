package com.belvirix.flexcilnote.writingView

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.u_2
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import app.audio.AudioPlayer
import app.audio.AudioRecorder
import app.ui.callbacks.ActionListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.doctabbar.DocTabListViewLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.scroll.PDFPageHistoryLayoutHandle
import common.ObjectHolder
import app.control.DrawingResources
import document.DocTabChangeListener
import document.DocTabStore
import app.document.core.DocumentManager
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditorManager
import geometry.CryptoHelper
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import input.ToolSelectionPopup
import pagehistory.PageHistoryStore
import pagehistory.ScrollController
import pagehistory.UndoStack
import app.pagestore.PageCacheManager
import pdfview.BasePDFView
import writing.pen.PenManager
import app.settings.ConfigManager
import tools.ToolType
import viewmode.PageLayoutMode
import app.writing.listeners.ToolListener
import app.writing.listeners.WritingViewCallbacks
import java.io.File
import kotlin.math.max
import kotlin.math.min

class WritingFragment : Fragment(), DrawingGestureHandler, ToolSelectionPopup.ToolSelectionListener,
    GestureConnectorView.MovableHitTester, GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.LongpressHitTester, GestureListener, TextBoxEditorManager.EditorCallbacks, ActionListener,
    ModeChangeListener, BasePDFView.PDFViewListener, StrokeRenderer, ToolListener {
    var pdfView: AnnotationPDFView? = null
    var contentView: View? = null
    var scrollController: ScrollController? = null
    var overlayView: View? = null
    var secondaryScrollController: ScrollController? = null
    var pageHistoryHandle: PDFPageHistoryLayoutHandle? = null
    var drawingSurfaceView: HenaDrawingSurfaceView? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var undoButton: ImageButton? = null
    var redoButton: ImageButton? = null
    var prevPageButton: ImageButton? = null
    var eraserButton: ImageButton? = null
    var docTabList: DocTabListViewLayout? = null
    var gestureListener: GestureListener? = null
    var fromDoc = false
    var dataSource: WritingViewCallbacks? = null
    var recordingToolbar: RecordingToolbarSetLayout? = null
    var secondaryPdfView: AnnotationPDFView? = null
    var floatingToolContainer: FloatingToolContainer? = null
    var undoStack = UndoStack()
    var gestureOffset = PointF()

    inner class DocTabChangeHandler : DocTabChangeListener {
        override fun onTabOpened(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onTabClosed(id: String) {
            refreshToolbarLayout(false)
        }
    }

    inner class PdfViewChangeHandler : AnnotationPDFView.ViewChangeListener {
        override fun onViewChanged() {
            layoutSplitPopupNote(false)
        }
    }

    override fun isWithinBounds(pt1: PointF, pt2: PointF, pt3: PointF): Boolean {
        // Translate the points by the gesture view's offset before delegating
        var pf = PointF(pt1.x - this.gestureOffset.x, pt1.y - this.gestureOffset.y)
        var pf2 = PointF(pt2.x - this.gestureOffset.x, pt2.y - this.gestureOffset.y)
        var pf3 = PointF(pt3.x - this.gestureOffset.x, pt3.y - this.gestureOffset.y)
        var gestureListener = this.gestureListener

        var result = gestureListener?.isWithinBounds(pf, pf2, pf3)
        if (result == null) {
            result = false
        }

        return result
    }

    fun togglePenMode() {
        // When pen mode is already on, this only switches to fullscreen and leaves the tool
        // unchanged.
        if (ConfigManager.isPenModeActive()) {
            setWritingViewFullscreen(true)
            return
        }

        ConfigManager.toolSettings.setCurrentTool(ToolType.PEN)
        // Any edit or stroke in progress is cancelled before the mode changes, so it is not
        // finished with the new tool.
        this.pdfView?.cancelEditing("onTogglePenMode", true)

        val surface = this.drawingSurfaceView
        surface?.cancelDrawing("onTogglePenMode")
        updateToolMode(true)
        invalidateViews2()
        PenManager.onPenModeToggled()
    }

    fun refreshToolbarState() {
        val lockBtn = view?.findViewById<View>(R.id.id_toolbar_btn_addpen_lock) as? ImageView
        if (u_2.g) {
            lockBtn?.visibility = View.VISIBLE
        } else {
            lockBtn?.visibility = View.GONE
        }

        val container = this.floatingToolContainer
        container?.penButtonListView?.refreshAdapterData()
        recordingToolbar?.updateVisibility()

        val activityDataHolder = getActivityDataHolder()
        activityDataHolder?.release()
    }

    override fun onSelectionRectMasked(selectRect: RectF, maskingKey: String, pageIndex: Int) {
        if (ConfigManager.viewerSettings.getIsHideAllAnnotations()) {
            // The popup only appears while all annotations are hidden.
            val viewRect = Rect()
            val pdfView = this.pdfView
            pdfView?.getGlobalVisibleRect(viewRect)

            // The rect is widened by half the handle bitmap's width on each side and raised by its
            // full height. For example, a 40x30 handle on a rect 100..200 gives 80..220, moved up
            // 30 px, then shifted by the PDF view's screen position.
            val rectF = RectF(
                selectRect.left - (DrawingResources.selectionHandleBitmap.width.toFloat() / 2),
                selectRect.top,
                selectRect.right + (DrawingResources.selectionHandleBitmap.width.toFloat()) / 2,
                selectRect.bottom
            )
            rectF.offset(viewRect.left.toFloat(), viewRect.top.toFloat() - DrawingResources.selectionHandleBitmap.height.toFloat())
            val dataSource = this.dataSource

            if (dataSource != null) {
                val intRect = Rect()
                // roundOut grows the rect to whole pixels, so it still covers the fractional area.
                rectF.roundOut(intRect)

                dataSource.showImagePopup(pageIndex, intRect, maskingKey)
            }
        }
    }

    override fun onDocumentOpened(documentKey: String?, docKey: String) {
        // Returns early when the fragment is detached, because requireContext below would throw.
        if (context == null) {
            return
        }

        this.dataSource?.openFile(docKey)

        var context = requireContext()
        pageHistoryHandle = PDFPageHistoryLayoutHandle(context)
        pdfView?.setPageHistoryHandle(pageHistoryHandle!!)

        context = requireContext()
        val scrollController = ScrollController(context, false)
        this.scrollController = scrollController
        pdfView?.setScrollHandle(scrollController)

        this.pdfView?.getCurDocumentKey()?.let { curDocumentKey ->
            val mHistoryMapByFilePath = PageHistoryStore.historyMap
            var undoStack = UndoStack()
            // A missing history is created first, so the lookup below always finds a stack, and
            // the fragment shares that stack with PageHistoryStore.
            if (mHistoryMapByFilePath.isEmpty() || !mHistoryMapByFilePath.containsKey(curDocumentKey)) {
                mHistoryMapByFilePath.put(curDocumentKey, undoStack)
            }

            mHistoryMapByFilePath[curDocumentKey]?.let {
                undoStack = it
                this.undoStack = it

                if (!undoStack.backStack.isEmpty()) {
                    pageHistoryHandle?.setPrevText(undoStack.backCount())
                }

                if (!undoStack.forwardStack.isEmpty()) {
                    pageHistoryHandle?.setNextText(undoStack.forwardCount())
                }
            }
        }

        // The unit size is one thirtieth of the view width. For example, a 1200 px view gives 40.
        CryptoHelper.unitSize = this.requireView().width.toFloat() / 30.0f

        var destroy = false
        pdfView?.getWeakedRefDocumentItem()?.let { weakRefDocumentItem ->
            val activityDataHolder = getActivityDataHolder()
            if (activityDataHolder != null) {
                val key = activityDataHolder.currentDocKey()
                activityDataHolder.documentItemRef = weakRefDocumentItem
                val key2 = activityDataHolder.currentDocKey()
                // The document counts as changed unless the key stayed the same
                destroy = !(key != null && key2.equals(key, true))

                activityDataHolder.refresh()
                activityDataHolder.thumbnailList?.reload()
                activityDataHolder.outlineList?.reload()
                activityDataHolder.bookmarkList?.reload()
                activityDataHolder.annotationList?.reload()
            }

            val itemKey = weakRefDocumentItem.get()?.getKey()
            // Audio for the new document is loaded only on a real document change, and never while
            // recording or playing, so an active session is not cut off.
            if (destroy && itemKey != null && !AudioRecorder.isRecording() && !AudioPlayer.isPlaying()) {
                // skipNextLoad is a one-shot flag: it suppresses a single load and is then
                // cleared.
                if (AudioPlayer.skipNextLoad) {
                    AudioPlayer.skipNextLoad = false
                } else if (AudioPlayer.loadedKey != itemKey) {
                    AudioPlayer.load(itemKey)
                    getAudioPlayerControl()?.playController?.let {
                        it.invalidate()
                        it.playingSlider?.setSliderPosition(0.0f)
                    }
                }
            }
        }

        if (documentKey != null) {
            DocumentManager.recentDocuments.update(documentKey)
        }

        DocTabStore.setActive(docKey)
        docTabList?.scrollToDocument(docKey)

        positionFloatingToolbar()
        refreshToolbarLayout(false)
        updateAnnotationView(null)
        // Both refreshes are delayed 200 ms, presumably so they run after the view has taken in
        // the new document.
        this.view?.postDelayed({ updateNavigationButtons() }, 200L)
        this.view?.postDelayed({ refreshToolbarState() }, 200L)

        clearCaches()
    }

    fun isPageDisplayed(pageIndex: Int): Boolean {
        val popupNotePDFView = getPopupNotePdfView()
        // True only when the popup note shows the same document and both views show the page. Two
        // null keys also count as the same document.
        val sameDocument = popupNotePDFView?.getCurDocumentKey() == this.pdfView?.getCurDocumentKey()

        if (sameDocument) {
            val popupPages = popupNotePDFView?.getDisplayPageIndexes()?.contains(pageIndex) == true
            if (popupPages) {
                val pdfPages = this.pdfView?.getDisplayPageIndexes()?.contains(pageIndex) == true
                if (pdfPages) {
                    return true
                }
            }
        }

        return false
    }

    fun moveToNextPage(forPopup: Boolean) {
        // Page moves are blocked while a text box is being edited.
        if (TextBoxEditorManager.isEditing()) {
            return
        }

        val pdfView = if (forPopup) this.getPopupNotePdfView() else this.pdfView
        if (pdfView != null) {
            pdfView.moveToPage(pdfView.getMoveNextPageIndex(), true)
        }
    }

    fun updateNavigationButtons() {
        var canMoveToPrevPage = false
        var canMoveToNextPage = false
        var canUndo = false
        var canRedo = false
        this.pdfView?.getCurDocumentKey()?.let { fileKey ->
            var isMergeView = false
            var currentPage = pdfView?.getDisplayPageKey(true)
            if (currentPage != null) {
                val state = PageCacheManager.findPageState(fileKey, currentPage)
                if (state?.canUndo() == true) {
                    canUndo = true
                }

                canRedo = state?.canRedo() == true
            }

            // Two distinct pages are shown side by side
            val view = this.pdfView
            // The second page's undo and redo state feeds the prev-page and eraser buttons, but
            // only when two distinct pages are shown.
            if (view != null && view.getCurPageViewMode() == PageLayoutMode.TWO_PAGE
                && view.getFirstPageIndex() != view.getSecondPageIndex()) {
                isMergeView = true
            }

            if (isMergeView) {
                currentPage = this.pdfView?.getDisplayPageKey(false)
                if (currentPage != null) {
                    val state = PageCacheManager.findPageState(fileKey, currentPage)
                    if (state?.canUndo() == true) {
                        canMoveToPrevPage = true
                    }
                    canMoveToNextPage = state?.canRedo() == true
                }
            }
        }

        // INVISIBLE rather than GONE keeps the toolbar layout from shifting when a button hides.
        this.undoButton?.visibility = if (canUndo) View.VISIBLE else View.INVISIBLE
        this.redoButton?.visibility = if (canRedo) View.VISIBLE else View.INVISIBLE
        this.prevPageButton?.visibility = if (canMoveToPrevPage) View.VISIBLE else View.INVISIBLE
        this.eraserButton?.visibility = if (!canMoveToNextPage) View.INVISIBLE else View.VISIBLE
    }

    override fun onThreeFingerStart(x: Float, y: Float, scale: Float) {
        popupNoteContainer?.let { popupContainer ->
            val calcPOS = PopupNoteContainerLayout.calculatePopupPosition(x, y, scale)
            val pdfView = popupContainer.getPopupNotePDFView()
            // The offset is fixed before the popup is positioned, so a resize does not move it.
            pdfView?.setFixOffsetOnSizing(true)

            ConfigManager.setPopupNoteOffset(calcPOS.x, calcPOS.y)

            // Only requests showing when the popup is hidden; otherwise it is moved in place.
            if (popupContainer.getVisibility() != View.VISIBLE) {
                val popupListener = popupContainer.callback
                popupListener?.onShowRequested()
            }
        }
    }

    fun copyObjectsToClipboard(): Boolean {
        this.secondaryPdfView?.let { secondaryPdfView ->
            val curDocumentKey = secondaryPdfView.getCurDocumentKey()
            if (curDocumentKey != null) {
                var result: Boolean
                val clipboardManager = getContext()?.getSystemService("clipboard") as? ClipboardManager

                if (clipboardManager == null) {
                    result = false
                } else {
                    // The holder receives an optional file path from isCurDocumentKey, and false
                    // aborts the copy.
                    val holder = ObjectHolder(1)

                    if (this.secondaryPdfView?.isCurDocumentKey(holder) == true) {
                        result = true

                        val newIntent = Intent().apply {
                            // This custom MIME type marks the clip as in-app objects, with the
                            // source document key in the "fromdoc" extra.
                            type = "belvirix/clipboardatas"
                            putExtra("fromdoc", curDocumentKey)
                        }

                        var clipData: ClipData = ClipData.newIntent("objects", newIntent)
                        if (holder.value as String? != null) {
                            val file = File(holder.value as String)
                            if (file.exists() && file.isFile) {
                                var uri: Uri? = null

                                // A failed FileProvider lookup is swallowed, so the clip is still
                                // set, just without the file item.
                                try {
                                    val requireContext = requireContext()
                                    uri = FileProvider.getUriForFile(
                                        requireContext,
                                        requireContext.packageName + ".sharefileprovider",
                                        file
                                    )
                                    if (uri != null) {
                                        clipData.addItem(ClipData.Item(uri))
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        clipboardManager.setPrimaryClip(clipData)
                    } else {
                        result = false
                    }
                }

                return result
            }
        }
        return false
    }

    fun goToPageWithSelection(pageIndex: Int, smoothScroll: Boolean, forceSelection: Boolean) {
        recordPageAction(pageIndex)

        // -1 clears any forced selection left by an earlier call.
        if (forceSelection) {
            this.pdfView?.setForceSelectionPageIndex(pageIndex)
        } else {
            this.pdfView?.setForceSelectionPageIndex(-1)
        }

        this.pdfView?.moveToPage(pageIndex, smoothScroll)
    }

    fun handleRecordingUri(uri: String) {
        val useAltFormat = uri.contains("belvirixRD", false)

        val split = uri.split("/")

        // Path segments after the scheme part: document key, then recording file name
        val params = ArrayList<String>()
        var i = 3
        val size = split.size
        while (i < size) {
            params.add(split[i])
            ++i
        }

        val info = android.util.Pair(useAltFormat, params)
        // A URI with fewer than four segments leaves params empty and this lookup throws
        // IndexOutOfBoundsException.
        val fileKey = info.second[0]
        // A URI that carries only a document key leaves the name null, and nothing is selected.
        val recordingFileName = if (info.second.size > 1) info.second[1] else null

        if (recordingFileName != null) {
            val currentKey = this.pdfView?.getCurDocumentKey()
            // A recording is selected only when the URI names the document that is open; links to
            // other documents are ignored.
            if (fileKey == currentKey) {
                val state = this.getActivityDataHolder()
                state?.selectRecording(recordingFileName)
            }
        }
    }

    override fun onPagePositionChanging() {
        clearSelections()
        updatePopupMenus(true)
        this.drawingSurfaceView?.cancelDrawing("onChangingPagePosition")
    }

    fun animateScrollByPage(forUpperView: Boolean) {
        if (TextBoxEditorManager.isEditing()) {
            return
        }

        val pdfView = if (forUpperView) this.getPopupNotePdfView() else this.pdfView
        if (pdfView != null) {
            val pageHeight = pdfView.getHeight()
            val amount = pageHeight * 3 / 4.0f
            val startY = pdfView.getCurrentYOffset()

            val currentStartPageY = pdfView.getPageOffset(pdfView.getCurrentPage(), pdfView.getZoom())
            // With limitToCurrentPage, scrolling stops at the start of the current page instead of
            // the end of the document.
            val maxY = if (pdfView.scrollConfig.limitToCurrentPage) currentStartPageY else pdfView.getZoomedDocLen() - pageHeight
            // Y offsets run from 0 down to -maxY, so the target is clamped into that range. For
            // example, height 1000 gives a step of 750; from offset -200 the target is -950, kept
            // as is when maxY is 3000.
            val endY = max(
                -maxY.toFloat(),
                min(0.0f, pdfView.getCurrentYOffset() - amount)
            )

            pdfView.getAnimationManager().startYAnimation(
                startY,
                endY, null
            )
        }
    }
}
