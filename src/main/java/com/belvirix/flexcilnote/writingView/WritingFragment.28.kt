package com.belvirix.flexcilnote.writingView

import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import app.audio.PlaybackControls
import app.ui.callbacks.ActionListener
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.scroll.PDFPageHistoryLayoutHandle
import app.control.ViewMetrics
import app.document.core.TextCallback
import app.drawing.model.AnnotationType
import app.editing.TextBoxEditorManager
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import input.ToolSelector
import kotlin.jvm.internal.Ref
import order.ObjectOrder.Edge
import pdf.PdfView
import app.popup.ObjectMenuListener
import app.drawing3.StrokeRenderer
import shape.ShapeDrag
import app.writing.listeners.ToolListener
import app.writing.listeners.WritingViewCallbacks

class WritingFragment :  Fragment(), DrawingGestureHandler,
    ToolSelector.ToolSelectionListener, GestureConnectorView.MovableHitTester,
    GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.LongpressHitTester, GestureListener,
    TextBoxEditorManager.EditorCallbacks, ActionListener,
    ModeChangeListener, PdfView.PDFViewListener, StrokeRenderer, ToolListener {

    /**
     * This is set only on ACTION_DOWN. A MOVE that arrives before any DOWN reads it uninitialized
     * and throws.
     */
    private lateinit var dragOffset: PointF


    private var pdfView: AnnotationPDFView? = null

    private var pageHistoryHandle: PDFPageHistoryLayoutHandle? = null

    private var gestureConnectorView: GestureConnectorView? = null
    private var popupNoteContainer: PopupNoteContainerLayout? = null

    private var actionButton: ImageButton?  = null

    private var active : Boolean = false

    private var dataSource: WritingViewCallbacks? = null
    private var toolbarController: PlaybackControls? = null
    private var recordingToolbar: RecordingToolbarSetLayout? = null
    private var audioPlayerContainer: AudioPlayerUIContainer? = null


    private var contentView: View? = null


    private var lowLatencySurface: LowLatencySurfaceView? = null
    private var secondaryPdfView: AnnotationPDFView? = null


    private inner class ItemChangeListener : TextCallback {
        /**
         * Both callbacks refresh the toolbar with false whatever the id is.
         */
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)

        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)

        }
    }

    private inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }



    /**
     * The suffixes name the handle being dragged: corners LT/LB/RT/RB and sides L/T/R/B. The LINE_
     * values are the start, end and control points of a line.
     */
    enum class ObjectEditMode {
        NONE,
        DRAG_OBJECT_SELECTION,
        MOVING_OBJECT, // Whole object
        RESIZING_LT, // Left-Top
        RESIZING_LB, // Left-Bottom
        RESIZING_RT, // Right-Top
        RESIZING_RB, // Right-Bottom
        ROTATE_OBJECT,  // 회전 핸들 드래그
        RESIZING_L,
        RESIZING_T,
        RESIZING_R,
        RESIZING_B,
        SIDES_CONTROL,
        LINE_START,
        LINE_END,
        LINE_CONTROL

    }


    private inner class DeleteSelectionAction : ObjectMenuListener {
        override fun onCut() {
            // pdfView 또는 getPopupNotePdfView()에 선택 영역이 있는지 확인하여
            // startEditingTextbox 호출
            val targetView = when {
                // The main view is checked before the popup note view, so if both hold a
                // selection, the main view wins. The other handlers below follow the same order.
                pdfView != null && pdfView!!.hasSelection() -> pdfView!!
                getPopupNotePdfView() != null && getPopupNotePdfView()!!.hasSelection() -> getPopupNotePdfView()!!
                else -> return // 선택된 뷰가 없으면 종료
            }
            targetView.startEditingTextbox()
            updatePopupMenus(dismissActionMode = true)
        }

        override fun onStyleApplied() {
            val targetView = when {
                pdfView?.hasSelection() == true -> pdfView
                getPopupNotePdfView()?.hasSelection() == true -> getPopupNotePdfView()
                else -> return
            }
            targetView?.editSelectedTextbox()
            updatePopupMenus(dismissActionMode = true)
        }

        override fun onShapeTypeChanged(type: AnnotationType) {
            val target = pdfView?.takeIf { it.hasSelection() }
                ?: getPopupNotePdfView()?.takeIf { it.hasSelection() }
                ?: return
            target.toggleSelectionFilter(type)
        }

        override fun onColorChanged(color: Int, pickerY: Int?) {
            val target = pdfView?.takeIf { it.hasSelection() }
                ?: getPopupNotePdfView()?.takeIf { it.hasSelection() }
            // With no selected view, the color change is dropped without any effect.
            target?.applyAnnotationStyle(true, null, color, pickerY, null, null, true)
        }

        override fun onStrokeWidthChanged(width: Int) {
            val target = pdfView?.takeIf { it.hasSelection() }
                ?: getPopupNotePdfView()?.takeIf { it.hasSelection() }
            target?.applyAnnotationStyle(true, null, width, null, null, null, true)
        }

        override fun onResetTransform() {
            // The popup menus are updated before cropping starts on the selected view.
            updatePopupMenus(dismissActionMode = true)
            val target = pdfView?.takeIf { it.hasSelection() }
                ?: getPopupNotePdfView()?.takeIf { it.hasSelection() }
            target?.startCropInSelection()
        }

        override fun requestTypeChange(onChangeType: (Boolean) -> Unit) {
            // If neither view has a selection, no callback is registered and onChangeType is never
            // invoked.
            if (pdfView?.hasSelection() == true) {
                pdfView?.setTypeChangeCallback { changed -> onChangeType(changed) }
            } else if (popupNoteContainer?.getPopupNotePDFView()?.hasSelection() == true) {
                popupNoteContainer?.getPopupNotePDFView()?.setTypeChangeCallback { changed -> onChangeType(changed) }
            }
        }

        override fun onDragEvent(dragEventType: Int, pt: PointF) {
            when (dragEventType) {
                MotionEvent.ACTION_DOWN -> {
                    val view = secondaryPdfView
                    val offset: PointF? = if (view != null) {
                        var result = android.util.Pair(ShapeDrag.Mode.NONE, PointF())
                        // Only an unlocked custom shape gets a real offset. Any other selection
                        // keeps the initial (0, 0) offset, so the move starts from the touch point
                        // itself.
                        if (view.selectedAnnotation?.isCustomShape() == true && !view.selectedAnnotation!!.isLocked()) {
                            // 선택된 객체의 좌상단 기준 터치 오프셋 계산
                            val rect = ViewMetrics.getGlobalRect(view)
                            val scale = view.getObjectScale(view.selectedAnnotation!!.objectId)
                            val pageOffset = view.getObjectOffset(view.selectedAnnotation!!.objectId, view.getZoom())
                            val bounds: RectF = view.selectedAnnotation!!.getBoundsClone()
                            val left = bounds.left * scale
                            val top = bounds.top * scale
                            val scaledBounds = RectF(left, top, bounds.width() * scale + left, bounds.height() * scale + top)
                            val touchPoint = PointF(pt.x, pt.y)
                            touchPoint.offset(-rect.left.toFloat(), -rect.top.toFloat())
                            touchPoint.offset(-pageOffset.x, -pageOffset.y)
                            touchPoint.offset(-view.getCurrentXOffset(), -view.getCurrentYOffset())
                            result = android.util.Pair(
                                ShapeDrag.Mode.MOVING,
                                PointF(touchPoint.x - scaledBounds.left, touchPoint.y - scaledBounds.top)
                            )
                        }
                        result.second
                    } else {
                        null
                    }
                    // The offset is the touch point's distance from the top-left of the selected
                    // shape, in the view's zoomed page space. The touch is moved from screen space
                    // into page space by subtracting, in turn, the view's global origin, the page
                    // offset at the current zoom, and the current scroll offsets. For example,
                    // with a touch at (500, 400), a view origin of (100, 50), a page offset of (0,
                    // 100), zero scroll, bounds with left/top (50, 40) and scale 2, the touch
                    // becomes (400, 250), the scaled corner is (100, 80), and the offset is (300,
                    // 170).
                    dragOffset = offset!!
                    // Editing is cancelled only after the offset has been taken from the current
                    // selection bounds.
                    secondaryPdfView?.cancelEditing()
                }
                MotionEvent.ACTION_MOVE -> {
                    // The action mode is kept while the drag runs and is dismissed only by the
                    // other menu actions.
                    updatePopupMenus(dismissActionMode = false)
                    secondaryPdfView?.moveSelection(dragOffset,  pt)
                }
                else -> {
                    // Every event other than DOWN and MOVE, including UP and CANCEL, ends the drag
                    // as a whole-object move at the last point and shows the selection popup
                    // again.
                    showSelectionPopup()
                    secondaryPdfView?.onDragFinished(
                        ObjectEditMode.MOVING_OBJECT,
                        pt
                    )
                }
            }


        }

        override fun onBringToFront() {
            // After reordering, the selection is cleared in every ordering action.
            sendObjOdrDirection(this@WritingFragment, Edge.BOTTOM)
            clearSelections()
        }

        override fun onSendToBack() {


            sendObjOdrDirection(this@WritingFragment, Edge.TOP)
            clearSelections()
        }

        override fun onSendBackward() {


            sendSelectionBackward(this@WritingFragment)
            clearSelections()
        }

        override fun showPopupMenu(
            rc: Rect,
            color: Int,
            hasFill: Boolean,
            hasErase: Boolean,
            listener: PopupObjectMenuLayout.PenMenu.ColorChangeListener?
        ) {
            // The view chosen when the menu opens is passed to the callback inside this holder.
            // That view is not looked up again when the callback fires.
            val targetRef = Ref.ObjectRef<AnnotationPDFView?>()
            targetRef.element = when {
                pdfView != null && pdfView!!.hasSelection() -> pdfView!!
                getPopupNotePdfView() != null && getPopupNotePdfView()!!.hasSelection() -> getPopupNotePdfView()!!
                else -> null
            }
            val targetPdfView = targetRef.element
            val (finalRect, initialWidth, initialAlpha) = if (targetPdfView != null) {
                val globalRect = targetPdfView.getSelectionGlobalRectForPopupMenu()?.let { selectionRect ->
                    Rect().also { selectionRect.roundOut(it) }
                } ?: rc
                // A null stroke width from the selection falls back to 2.
                Triple(globalRect, targetPdfView.getSelectedPenStrokeWidth() ?: 2f, targetPdfView.getSelectionAlphaValue())
            } else {
                // With no selected view, the menu opens at the given rect with width 2 and full
                // alpha 255.
                Triple(rc, 2f, 255)
            }
            // The alpha of the incoming color is replaced by the selection's alpha. For example,
            // 0x80FF0000 with an alpha of 255 becomes 0xFFFF0000.
            val drawingColor = Color.argb(initialAlpha, Color.red(color), Color.green(color), Color.blue(color))
            dataSource?.showPenPopup(
                finalRect,
                drawingColor,
                true,
                initialWidth,
                hasFill,
                hasErase,
                null,
                PenStrokeCallback(targetRef, listener)
            )
        }

        override fun showShapeMenu(
            rc: Rect,
            initialFillColor: Int,
            initialPenColor: Int,
            showColorPicker: Boolean,
            initialLineColor: Int,
            showOpacitySlider: Boolean,
            showLineWidthSlider: Boolean,
            showLineTypeButtons: Boolean,
            listener: PopupObjectMenuLayout.ShapeMenu.ShapeColorChangeListener?
        ) {
            val targetRef = Ref.ObjectRef<AnnotationPDFView?>()
            targetRef.element = when {
                pdfView != null && pdfView!!.hasSelection() -> pdfView!!
                getPopupNotePdfView() != null && getPopupNotePdfView()!!.hasSelection() -> getPopupNotePdfView()!!
                else -> null
            }
            val targetPdfView = targetRef.element

            // Opacity here defaults to 100, while the pen menu uses an alpha of 255, so the two
            // menus use different ranges.
            val (finalRect, initialWidth, initialOpacity) = if (targetPdfView != null) {
                val globalRect = targetPdfView.getSelectionGlobalRectForPopupMenu()?.let { selectionRect ->
                    Rect().also { selectionRect.roundOut(it) }
                } ?: rc
                Triple(
                    globalRect,
                    targetPdfView.getSelectedPenStrokeWidth() ?: 2f,
                    targetPdfView.getSelectedShapeOpacity() ?: 100
                )
            } else {
                Triple(rc, 2f, 100)
            }
            // 0. 현재 선택된 오브젝트의 색상 값 가져오기
            val currentShapeColor = targetPdfView?.getShapeSelectionColor()

            // 1. 기본값 설정 (선택된 색상이 없거나 해당 색상이 null이면 초기값(initial...) 사용)
            val finalFillColor = currentShapeColor?.fillColor ?: initialFillColor
            val finalLineColor = currentShapeColor?.lineColor ?: initialPenColor

            // 2. 투명도(Alpha) 적용
            val fillAlpha = ViewMetrics.getEffectiveAlpha(finalFillColor)
            // The text color falls back to initialLineColor, while the line color above falls back
            // to initialPenColor.
            val finalTextColor = currentShapeColor?.textColor ?: initialLineColor

            // 채우기 색상: 설정된 투명도를 강제로 적용
            val displayFillColor = Color.argb(fillAlpha, Color.red(finalFillColor), Color.green(finalFillColor), Color.blue(finalFillColor))

            // 선 색상: showOpacitySlider가 true일 때만 설정된 투명도로 적용, 아니면 0
            val displayLineColor =
                if (showOpacitySlider) Color.argb(fillAlpha, Color.red(finalLineColor), Color.green(finalLineColor), Color.blue(finalLineColor))
                else 0

            // 3. dataSource를 통해 메뉴 표시
            dataSource?.showShapePopup(
                finalRect,
                fillAlpha,
                displayFillColor,
                displayLineColor,
                showOpacitySlider,
                showLineWidthSlider,
                showLineTypeButtons,
                showColorPicker,
                initialWidth,
                initialOpacity,
                finalTextColor,
                ShapeColorCallback(targetRef, listener)
            )
        }
    }
}
