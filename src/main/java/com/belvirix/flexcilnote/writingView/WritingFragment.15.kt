package com.belvirix.flexcilnote.writingView

import android.graphics.PointF
import android.graphics.Rect
import android.os.HandlerThread
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.DraggingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.GuideViewContainer
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.DropHereBottomPopupContainer
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.edu.R
import app.control.DrawingResources
import app.writing.listeners.DocumentPageOpener
import app.writing.listeners.PdfViewTask
import app.writing.listeners.ToolListener
import app.writing.listeners.WritingLayoutRunnable
import app.writing.listeners.WritingViewCallbacks
import app.document.core.DocumentManager
import app.document.core.RecentDocuments
import app.document.core.BitmapCache
import app.document.core.TextCallback
import app.pdf.session.CacheRegistry
import app.pdf.session.FileHelper
import app.pdf.session.PdfDocumentSession
import app.pagestore.PageCacheManager
import app.fileitem.FileItem
import app.reference.ReferenceAction
import app.reference.ReferenceList
import app.drawing.model.ToolMode
import app.dispatch.TaskRunnable
import app.dispatch2.DispatchTask
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import input.ToolSelector
import app.editing.TextBoxEditText
import app.editing.TextBoxEditorManager
import app.ui.callbacks.ActionListener
import app.ui.callbacks.UiTaskRunnable
import app.audio.PlaybackControls
import app.callbacks.GoogleTranslateSender
import app.callbacks.HiTouchSender
import app.callbacks.StringCallback
import app.drawing3.StrokeRenderer
import pdf.gesture.GestureListener
import writing.pen.PenManager
import save.FileTaskHandler
import save.SaveManager
import common.ActionCallback
import common.SharedListHolder
import pdf.PdfView
import util.ListUtils
import kotlin.jvm.internal.Ref
import kotlin.math.max

class WritingFragment : Fragment(), DrawingGestureHandler, ToolSelector.ToolSelectionListener, GestureConnectorView.MovableHitTester, GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.LongpressHitTester, GestureListener, TextBoxEditorManager.EditorCallbacks, ActionListener, ModeChangeListener, PdfView.PDFViewListener, StrokeRenderer,
    ToolListener {

    var pdfView: AnnotationPDFView? = null
    var gestureConnectorView: GestureConnectorView? = null
    var drawingSurface: HenaDrawingSurfaceView? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var keyboardOffset = 0.0f
    var editEnded = false
    var handlerThread: HandlerThread? = null
    var fileIoHandler: FileTaskHandler? = null
    var gestureListener: GestureListener? = null
    var active = false
    var guideContainer: GuideViewContainer? = null
    var dataSource: WritingViewCallbacks? = null
    var toolbarController: PlaybackControls? = null
    var audioPlayerContainer: AudioPlayerUIContainer? = null
    var overlayView2: View? = null
    var contentView: View? = null
    var penPdfView: AnnotationPDFView? = null
    var draggingSurface: DraggingSurfaceView? = null
    var dragPinchActive = false

    fun releaseResources() {
        // Cleared first so that no work started after this point treats the fragment as live while
        // it is being torn down.
        this.active = false
        val handler = this.fileIoHandler
        if (handler != null) {
            // Queued messages of every type are dropped and the handler is deactivated before
            // waiting, so only the task already running can keep it busy.
            handler.removeMessages(1)
            handler.removeMessages(5)
            handler.removeMessages(4)
            handler.removeMessages(3)
            handler.removeMessages(2)
            handler.active = false
            SaveManager.pendingTask = null
            // Waits up to 10 seconds for the running file task to finish
            var waited = 0
            // The loop sleeps in 100 ms steps while the handler reports busy, so it can block the
            // calling thread for about 10.1 seconds: the last sleep starts when waited reaches
            // 10000.
            while (handler.busy && waited <= 10000) {
                Thread.sleep(100)
                waited += 100
            }
        }
        // Cleared again after the wait in case the running task set a new pending task before it
        // finished.
        this.fileIoHandler = null
        SaveManager.pendingTask = null
        // The thread is quit only after the wait, so the task that was running is not cut off.
        // quitSafely still lets messages already due finish.
        this.handlerThread?.let { locked ->
            locked.quitSafely()
            this.handlerThread = null
        }
        // Each holder's items are cleared before the map itself is cleared, so nothing still
        // holding a holder keeps its bitmaps.
        for (holder in BitmapCache.cache.values) {
            holder.items.clear()
        }
        BitmapCache.cache.clear()
        FileHelper.isReleased = true
        // The views are recycled last, after file work has stopped and FileHelper is marked as
        // released.
        pdfView?.recycle()
        getPopupNotePdfView()?.recycle()
    }

    override fun isEditingEnded(): Boolean {
        return editEnded
    }

    fun setKeyboardOffset(offset: Float) {
        // A missing current page, or a value of 0 or less, gives an offset of 0. Otherwise the
        // offset cannot go below -(value + editTextLayoutHeight). For example, with value 2 and a
        // height of 100, an offset of -300 becomes -102 and -50 stays -50.
        val finalOffset = dataSource?.getCurrentPage()?.takeIf { it > 0 }?.let {
            max(-(it + DrawingResources.editTextLayoutHeight), offset)
        } ?: 0f

        // The fragment view, the gesture layer and the stored field all receive the same clamped
        // value, so hit testing matches what is drawn.
        view?.y = finalOffset
        gestureConnectorView?.setYOffsetForKeyboard(finalOffset)
        keyboardOffset = finalOffset
    }

    override fun onAction(m: Boolean, postEditActionInfo: ReferenceAction) {
        // This branches on the enum's declaration order, so reordering its constants changes the
        // behavior. Ordinal 1 with m applies the changes and ordinal 0 with m applies the
        // references, so each type undoes the other.
        when (postEditActionInfo.type.ordinal) {
            1 -> {
                val list = (postEditActionInfo.payload as? ReferenceList)?.references
                if (list != null) {
                    if (m) {
                        applyReferenceChanges(list)
                    } else {
                        applyReferences(list)
                    }
                }
            }
            0 -> {
                val list = (postEditActionInfo.payload as? ReferenceList)?.references
                if (list != null) {
                    if (m) {
                        applyReferences(list)
                    } else {
                        applyReferenceChanges(list)
                    }
                }
            }
        }
    }

    /**
     * Both the main view and the popup view are checked, and both can match the same key. The
     * result is true if either view shows docKey.
     */
    fun openDocument(docKey: String, page: Int?, reset: Boolean): Boolean {
        val isSameKey = pdfView?.getCurDocumentKey() == docKey
        var found = false

        if (isSameKey) {
            found = true

            val pdfDocument = CacheRegistry.getDocument(docKey)
            if (pdfDocument != null) {
                pdfView?.post(DocumentPageOpener(this, docKey, page, reset))
            } else {
                // 1. RecentDocuments에서 첫 번째 문서 키 가져오기
                val documentKeyRef = Ref.ObjectRef<String?>()
                // A Ref holder is used so the posted task sees the key chosen here, which is
                // either the most recent key or the main document's key.
                documentKeyRef.element = ListUtils.firstOrNull(RecentDocuments.recentKeys)

                // 2. 문서 키가 없을 때 처리
                if (documentKeyRef.element == null) {
                    val activeDocument = DocumentManager.getMainDocumentItem()

                    if (activeDocument == null) {
                        (requireActivity() as? WritingViewActivity)?.showEmptyState()
                        // Returns true here even though nothing is opened, because the key matched
                        // the main view and the empty state is now shown.
                        return true
                    }

                    // 활성 문서의 키 사용
                    documentKeyRef.element = activeDocument.getDocumentKey()
                }
                pdfView?.post(TaskRunnable(this, 8, documentKeyRef))
            }
        }

        // Popup view 처리
        val popupPdfView = getPopupNotePdfView()
        if (popupPdfView?.getCurDocumentKey() == docKey) {
            found = true

            val pdfDocument = CacheRegistry.getDocument(docKey)
            if (pdfDocument != null) {
                popupNoteContainer?.post(androidx.fragment.app.b_2(4, this, docKey, page))
            } else {
                // 팝업 문서 가져오기, 없으면 활성 문서 사용
                val documentRef = Ref.ObjectRef<FileItem?>()
                // Falls back to the main document when no popup document is set.
                documentRef.element = DocumentManager.getPopupDocumentItem() ?: DocumentManager.getMainDocumentItem()

                val document = documentRef.element
                if (document?.getDocumentKey() != null) {
                    popupNoteContainer?.post(DispatchTask(this, 18, documentRef))
                } else {
                    (requireActivity() as? WritingViewActivity)?.showEmptyState()
                }
            }
        }

        return found
    }

    fun openDocumentByKey(
        originalDocKey: String?,
        page: Int?,
        activeRecordingId: String?,
        reset: Boolean
    ) {
        // A null key does nothing. When reset is set, the document is prepared before it is looked
        // up.
        if (originalDocKey == null) {
            return
        }
        if (reset) {
            DocumentManager.prepareDocument(originalDocKey)
        }

        val file = androidx.activity.i_2.o(DocumentManager.Companion, originalDocKey, "docKey", originalDocKey)
        file?.getKey()?.let { targetKey ->
            showDocument(targetKey, page, activeRecordingId, false)
        }
    }

    override fun getAudioPlayRect(): Rect {
        val rect = Rect()
        getAudioPlayerControl()?.getAudioPlayController()?.getGlobalVisibleRect(rect)
        return rect
    }

    fun getPdfDocument(): PdfDocumentSession? {
        return pdfView?.getPdfDocumentItem()
    }

    override fun resetToDefaultState() {
        setGestureMode(false)
    }

    override fun isOverScroll(pt: PointF): Boolean {
        // Always returns false. The call is used only to update dragPinchActive and clear the
        // canvas, and laser mode skips both.
        if (PenManager.isLaserMode()) return false

        // The drag or pinch state is recomputed only when no object edit is active, so an edit in
        // progress keeps the previous value.
        if (activeObjectEditMode == ObjectEditMode.NONE) {
            // The point is passed as an offset from the last touch, not as an absolute position.
            dragPinchActive = gestureListener?.isOverScroll(PointF(pt.x - lastTouchPoint.x, pt.y - lastTouchPoint.y)) ?: false
        }
        drawingSurface?.clearCanvas("onLongPress")
        return false
    }

    override fun onPageSelected(index: Int, identifier: Int) {
        drawingSurface?.clearCanvas("onPageChanged")
        // Caches are cleared before the retain step, which then keeps only the pages prepared for
        // display in the main view and the popup view.
        clearCaches()
        try {
            val currentDocKey = pdfView?.getCurDocumentKey()
            if (currentDocKey != null) {
                val visiblePdfView = pdfView
                val visibleIndices = visiblePdfView?.getPrepareDisplayPageKeys()
                if (visibleIndices != null) {
                    val popupDocKey = getPopupNotePdfView()?.getCurDocumentKey()
                    PageCacheManager.retainVisiblePages(
                        visibleIndices,
                        currentDocKey,
                        getPopupNotePdfView()?.getPrepareDisplayPageKeys(),
                        popupDocKey
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    /**
     * NONE is the only value meaning no object edit. Every other value makes isObjectEditing
     * return true.
     */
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

    var penOffset = PointF()
    var activeObjectEditMode = ObjectEditMode.NONE
    var lastTouchPoint = PointF()

    override fun isObjectEditing(): Boolean = activeObjectEditMode != ObjectEditMode.NONE

    override fun setAdapterListener(resultListener: ActionCallback) {
        onReady(resultListener)
    }

    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }

    fun getDropHereBottomPopup(): DropHereBottomPopupContainer? {
        return guideContainer?.getDropHereBottomPopup()
    }

    fun getDropHereLeftPopup(): DropHereBottomPopupContainer? {
        return guideContainer?.getDropHereLeftPopup()
    }

    fun getDropHereRightPopup(): DropHereBottomPopupContainer? {
        return guideContainer?.getDropHereRightPopup()
    }

    fun showAddObjectGuide() {
        val addObjectGuideView = guideContainer?.getAddObjectGuideView()
        // Returns early while the guide is already visible, so the fade-in and the delayed task
        // are not started again.
        if (addObjectGuideView != null && addObjectGuideView.visibility == View.VISIBLE) {
            return
        }

        // The guide is shown only for the four add-object tool modes. The else branch below is
        // therefore reached only for image mode.
        if (PenManager.getCurrentToolMode() != ToolMode.toolMode_addTextbox && PenManager.getCurrentToolMode() != ToolMode.toolMode_addImage &&
            PenManager.getCurrentToolMode() != ToolMode.toolMode_sticker && PenManager.getCurrentToolMode() != ToolMode.toolMode_addStickynote) {
            return
        }

        val textView = view?.findViewById<View?>(R.id.id_addobject_guidetextview) as? TextView
        val format = when (PenManager.getCurrentToolMode()) {
            ToolMode.toolMode_addTextbox -> DrawingResources.addTextBoxGuide
            ToolMode.toolMode_addStickynote -> DrawingResources.addStickyNoteGuide
            ToolMode.toolMode_sticker -> DrawingResources.addStickerGuide
            else -> DrawingResources.addImageGuide
        }
        textView?.text = format

        addObjectGuideView?.let { guideView ->
            guideView.alpha = 0f
            guideView.visibility = View.VISIBLE
            // The guide fades in over 200 ms, and the delayed task for this view is posted 1500 ms
            // after the fade starts.
            guideView.animate()?.alpha(1.0f)?.setDuration(200L)?.let { androidx.activity.i_2.c(it) }?.start()

            guideView.postDelayed(UiTaskRunnable(11, guideView), 1500L)
        }
    }

    override fun onEditorAttached(editText: TextBoxEditText?) {
        drawingSurface?.clearCanvas("onInplaceEditingEnd")
        dataSource?.setToolbarVisible(false)
        // The editing-ended flag is set and the keyboard offset is reset before the 300 ms delayed
        // layout task runs.
        editEnded = true
        setKeyboardOffset(0f)

        view?.postDelayed(WritingLayoutRunnable(this, 4), 300L)

        editText?.getParentPDFView()?.let { parentPDFView ->
            parentPDFView.post(PdfViewTask(parentPDFView, 0))
        }
    }

    override fun onTranslateRequested(text: String) {
        // The sender is chosen on each call from the shared setting, so a change to it applies to
        // the next request.
        val handler: StringCallback = if (SharedListHolder.shouldUseHiTouch()) {
            HiTouchSender(requireActivity())
        } else {
            GoogleTranslateSender(requireActivity())
        }
        handler.onResult(text)
    }

    override fun invalidateViews() {
        pdfView?.invalidate()

        getPopupNotePdfView()?.invalidate()
    }
}
