package com.belvirix.flexcilnote.writingView

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.ui.callbacks.ActionListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.annotation.PDFLoadingProgressLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import app.control.DrawingResources
import app.document.core.DocumentManager
import app.document.core.TextCallback
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditorManager
import flags.FeatureFlags
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import input.ToolSelectionContract
import app.writing.listeners.ToolListener
import app.mainui.DocumentSyncRunnable
import mode.InputMode
import mode.ViewMode
import writing.pen.PenManager
import writing.pen.ToolState
import app.gesture.GestureClassifier
import app.gesture.PointBounds
import app.settings.ConfigManager
import viewer.ViewerEvents

class WritingFragment :
    Fragment(),
    DrawingGestureHandler,
    ToolSelectionContract.ToolSelectionListener,
    GestureConnectorView.MovableHitTester,
    GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.LongpressHitTester,
    GestureListener,
    TextBoxEditorManager.EditorCallbacks,
    ActionListener,
    ModeChangeListener,
    ViewerEvents.PDFViewListener,
    StrokeRenderer,
    ToolListener {

    var pdfView: AnnotationPDFView? = null
    var recordingToolbar: RecordingToolbarSetLayout? = null
    var contentView: View? = null
    var drawingSurface: HenaDrawingSurfaceView? = null
    var secondaryPdfView: AnnotationPDFView? = null
    lateinit var editMode: ObjectEditMode
    var floatingToolContainer: FloatingToolContainer? = null
    var lastGripperX = 0
    var rightLayout: LinearLayout? = null
    var bottomBarLayout: RelativeLayout? = null
    var toolButtonList: ToolButtonListView? = null
    var loadingProgressLayout: PDFLoadingProgressLayout? = null
    var gestureListener: GestureListener? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null

    /**
     * 단순 모드에서 펜 입력일 때 단순 도구 바의 펜, 형광펜 버튼 아이콘을 현재 펜 색상으로 다시 그리고 바를 표시한다.
     * 그 외에는 단순 도구 바를 숨긴다.
     */
    fun updateSimplyToolIcons() {
        if (ConfigManager.laserMode == ViewMode.SIMPLY && ConfigManager.inputMode == InputMode.PEN) {
            val cachedPens = PenManager.penList
            val ballPen = PenManager.getPenAt(ToolState.ballPenIndex)
            // A pen with no color at that slot leaves its button unchanged. The bar is still shown
            // below.
            ballPen?.color?.let { penColor ->
                val maskDrawable = DrawingResources.penBallpenMaskDrawableBitmap
                val strokeDrawable = DrawingResources.popoverCheckerBitmap
                // Without the checker bitmap no icon is built and the pen button keeps its current
                // image.
                val ballPenBitmap = if (strokeDrawable == null) {
                    null
                } else {
                    DrawingResources.createCircleClipBitmap(penColor, strokeDrawable)
                }
                if (ballPenBitmap != null) {
                    (view?.findViewById<View>(R.id.id_toolbar_btn_pen_simply) as? ImageButton)
                        ?.setImageBitmap(ballPenBitmap)
                }
            }
            val highlighterPen = PenManager.getPenAt(ToolState.highlighterIndex)
            highlighterPen?.color?.let { highlighterColor ->
                val maskDrawable = DrawingResources.penBallpenMaskDrawableBitmap
                val strokeDrawable = DrawingResources.markerRulerTextBitmap
                val rulerDrawable = DrawingResources.markerRulerBitmap
                // If either source bitmap is missing, the highlighter button keeps its current
                // image.
                val markerBitmap = if (strokeDrawable != null && rulerDrawable != null) {
                    // Both working bitmaps use the stroke bitmap's size, so the mask lines up
                    // pixel for pixel when drawn at (0, 0).
                    val fillBitmap = Bitmap.createBitmap(
                        strokeDrawable.width,
                        strokeDrawable.height,
                        Bitmap.Config.ARGB_8888
                    )
                    val paint = Paint()
                    Canvas(fillBitmap).also { canvas ->
                        canvas.drawBitmap(rulerDrawable, 0f, 0f, paint)
                        // drawColor paints the highlighter color over the whole bitmap on top of
                        // the ruler image. The shape comes only from the later DST_IN mask.
                        canvas.drawColor(highlighterColor)
                    }
                    val maskedBitmap = Bitmap.createBitmap(
                        strokeDrawable.width,
                        strokeDrawable.height,
                        Bitmap.Config.ARGB_8888
                    )
                    Canvas(maskedBitmap).also { canvas ->
                        paint.isAntiAlias = true
                        canvas.drawBitmap(fillBitmap, 0f, 0f, paint)
                        // 채운 이미지를 형광펜 모양으로 잘라낸다
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                        // DST_IN keeps the filled pixels only where the stroke bitmap is opaque,
                        // so the ruler-and-color fill takes the highlighter's outline. The
                        // xfermode has to be set after the fill is drawn, or the fill itself would
                        // be clipped against an empty canvas.
                        canvas.drawBitmap(strokeDrawable, 0f, 0f, paint)
                        // The same Paint is reused for every draw in this block, so the xfermode
                        // is cleared once the mask pass is done.
                        paint.xfermode = null
                    }
                    maskedBitmap
                } else {
                    null
                }
                if (markerBitmap != null) {
                    (view?.findViewById<View>(R.id.id_toolbar_btn_highlight_simply) as? ImageButton)
                        ?.setImageBitmap(markerBitmap)
                }
            }
            rightLayout?.visibility = View.VISIBLE
        } else {
            rightLayout?.visibility = View.GONE
        }
    }

    /**
     * 객체 편집 중이 아니면 제스처 리스너에 스크롤 가능 여부를 묻는다.
     *
     * [Boolean]: 편집 중이거나 리스너가 없으면 false
     */
    override fun canScroll(deltaX: Float, deltaY: Float, endPoint: PointF, startPoint: PointF): Boolean {
        // Any object edit state, including resizing and rotation, blocks scrolling before the
        // listener is asked.
        if (editMode != ObjectEditMode.NONE) return false
        return gestureListener?.canScroll(deltaX, deltaY, endPoint, startPoint) ?: false
    }

    /**
     * 곡선 제스처가 닫히면 궤적에 닿은 마킹을 지우고 그리기 면을 비운다.
     *
     * [Boolean]: 지우기 결과, 보조 PDF 뷰가 없으면 false
     */
    override fun onCurvedGestureClosed(
        gesture: GestureClassifier.GestureType,
        trajectory: PointBounds
    ): Boolean {
        // When there is no secondary PDF view, the method returns before clearing, so the drawing
        // surface keeps its contents.
        val eraseResult = secondaryPdfView?.eraseByTrajectory(trajectory) ?: return false
        // The surface is cleared only after the erase has run, and the erase result is returned
        // whatever the clear does.
        drawingSurface?.clearCanvas("onGestureActionCloseCurved")
        return eraseResult
    }

    /**
     * 입력 모드를 제스처로 바꾸고 도구 바의 더보기 버튼을 숨긴다.
     * 모든 주석이 숨겨진 상태면 전체 화면 전환만 한다.
     */
    fun toggleGestureMode() {
        // With all annotations hidden the input mode is left unchanged, and only fullscreen is
        // applied.
        if (ConfigManager.isHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        // The mode is stored before the canvas is cleared and the tool mode refreshed, so both see
        // GESTURE.
        ConfigManager.toolSettings.setInputMode(InputMode.GESTURE)
        drawingSurface?.clearCanvas("onToggleGestureMode")
        updateToolMode(true)
        val floatingToolContainer = floatingToolContainer
        // The more-button handling depends on which toolbar is showing. The bottom bar is used
        // unless the floating container exists and is visible, in which case only the floating
        // container's views are hidden.
        if (floatingToolContainer == null || floatingToolContainer.visibility != View.VISIBLE) {
            updateToolbarMoreButton(true)
            bottomBarLayout?.visibility = View.GONE
            toolButtonList?.setMoreBtnVisible(ToolButtonListView.MoreButtonMode.NONE)
        } else {
            floatingToolContainer.moreToolLayout?.visibility = View.GONE
            floatingToolContainer.toolListView?.setMoreBtnVisible(ToolButtonListView.MoreButtonMode.NONE)
        }
        invalidateViews2()
        // Pen listeners are reset last, after the views have been invalidated for the new mode.
        PenManager.notifyListenersReset()
    }

    /**
     * 문서를 찾아 로딩 화면을 표시하고 문서 열기 작업을 뷰에 게시한다.
     * 문서를 찾지 못하면 false를 반환한다.
     */
    fun openDocument(
        documentKey: String?,
        annotationPageIndex: Int?,
        path: String?,
        isFirst: Boolean
    ): Boolean {
        clearSelections()
        // Selections are cleared even when the document is not found and false is returned.
        val documentItem = DocumentManager.findByKey(documentKey, true) ?: return false
        val newHash = documentItem.documentKey
        FeatureFlags.enabled
        FeatureFlags.enabled
        // The capture is taken before the overlay is shown so it reflects the page still on
        // screen.
        loadingProgressLayout?.updateCaptureImage(pdfView)
        // 0 is View.VISIBLE, so the loading layout is shown over the captured image of the current
        // page.
        loadingProgressLayout?.visibility = 0
        // The open work is posted to the view's queue, so it runs after this call returns true and
        // after the overlay has been shown. If the fragment has no view, nothing is posted but
        // true is still returned.
        view?.post(
            DocumentSyncRunnable(
                documentItem,
                this,
                annotationPageIndex,
                path,
                isFirst
            )
        )
        return true
    }

    /** 팝업 노트가 표시 중이고 분할 팝업 모드일 때 true. */
    val isSplitPopupMode: Boolean
        get() = isPopupNoteVisible() && popupNoteContainer?.splitPopupMode == true

    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    /**
     * 항목 이벤트가 오면 도구 바 배치를 다시 갱신한다.
     */
    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }

    /** 선택, 이동, 크기 조절, 회전 등 객체 편집 중인 조작 상태. */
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
        LINE_CONTROL
    }
}
