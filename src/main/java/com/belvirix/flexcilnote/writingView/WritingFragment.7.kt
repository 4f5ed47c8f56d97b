package com.belvirix.flexcilnote.writingView

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import annotation.TextBox
import app.ui.callbacks.ActionListener
import com.belvirix.androidpdfium.util.Size
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.toolbar.pentool.DraggableToobarImageButton
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteGripperHandle
import content.EditingContent
import app.document.core.TextCallback
import draw.TextDrawer
import app.editing.TextBoxEditText
import app.editing.TextBoxEditorManager
import geometry.GeometryUtils
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import input.ToolSelection.ToolSelectionListener
import app.writing.listeners.ToolListener
import modes.InputMode
import modes.ViewMode
import app.drawing3.StrokeRenderer
import app.annotation.selection.AnnotationSelectionView
import app.settings.ConfigManager
import app.drawing2.ParagraphBlock
import app.drawing2.TextStyle
import viewer.PdfView.PDFViewListener
import kotlin.math.max
import kotlin.math.min

class WritingFragment : Fragment(), DrawingGestureHandler, ToolSelectionListener, GestureConnectorView.MovableHitTester,
    GestureConnectorView.ThreeFingerListener, GestureConnectorView.LongpressHitTester, GestureListener,
    TextBoxEditorManager.EditorCallbacks, ActionListener, ModeChangeListener, PDFViewListener, StrokeRenderer, ToolListener {

    var pdfView: AnnotationPDFView? = null
    var editingContent: EditingContent? = null

    var cachedBitmap: Bitmap? = null

    var gestureConnectorView: GestureConnectorView? = null
    var gripperHandle: PopupNoteGripperHandle? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null

    var draggableButton: DraggableToobarImageButton? = null
    var penButtonList: PenButtonListView? = null
    var toolButtonList: ToolButtonListView? = null

    var bottomBar: LinearLayout? = null

    var recordingToolbar: RecordingToolbarSetLayout? = null

    var bottomLayout: LinearLayout? = null

    var penPdfView: AnnotationPDFView? = null

    var floatingToolContainer: FloatingToolContainer? = null

    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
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

    override fun onZoomAt(newZoom: Float, pt: PointF) {
        // Pending stroke edits are applied at the zoom focus point.
        penPdfView?.applyStrokeEdits(pt)
    }

    override fun hasEditingContent(): Boolean {
        return (pdfView?.hasSelection() == true)
                || (popupNoteContainer?.popupNotePDFView?.hasSelection() == true)
    }

    override fun onBackPressed() {
        invalidateViews2()
    }

    fun scrollToPrevPage(popupNote: Boolean) {
        // Page scrolling is blocked while a text box is being edited.
        if (TextBoxEditorManager.isEditing()) {
            return
        }
        val view = if (popupNote) getPopupNotePdfView() else pdfView
        // A new scroll is ignored while an animation runs, so repeated key presses cannot stack
        // targets.
        if (view != null && !view.animationManager.isAnimating) {
            val scrollStep = view.width * 3 / 4.0f
            var scrollLimit = view.getMaxScrollOffset(view.currentPage, view.zoom)
            // In horizontal mode the limit covers the whole zoomed document, not just the current
            // page.
            if (view.scrollSettings.isHorizontal) {
                scrollLimit = view.zoomedDocLen - view.width
            }
            if (view.scrollSettings.isHorizontal) {
                // A page wider than the view is scrolled through before moving to the previous page.
                var pageStart = -view.getPageOffset(view.currentPage, view.zoom)
                val pageLength = view.getPageLength(view.currentPage, view.zoom)
                val prevPageIndex = view.movePrevPageIndex
                val prevPageStart = -view.getPageOffset(prevPageIndex, view.zoom)
                val prevPageLength = view.getPageLength(prevPageIndex, view.zoom)
                // When both pages fit inside the view width there is nothing to scroll through, so
                // jump straight to the page.
                if (view.width >= pageLength && view.width >= prevPageLength) {
                    view.jumpTo(prevPageIndex, true)
                } else if (pageStart == view.currentXOffset || view.width > pageLength) {
                    // Equal starts mean there is no earlier page to move to, so nothing is
                    // animated.
                    if (prevPageStart != pageStart) {
                        // Aim for the offset at which the previous page's right edge meets the
                        // view's right edge, so a page wider than the view shows its end first
                        // when entered from the right.
                        val prevPageEnd = prevPageStart - prevPageLength + view.width
                        view.animationManager.startXAnimation(view.currentXOffset, prevPageEnd, null)
                    }
                } else {
                    // Moving back a page means a larger (less negative) X offset: step three
                    // quarters of the view width, clamped between -scrollLimit and 0. Example:
                    // width 800 gives a step of 600, so from -1500 the target is -900.
                    val target = max(-scrollLimit, min(0.0f, view.currentXOffset + scrollStep))
                    // If the step would carry past the start of the current page, stop at the page
                    // start instead of crossing into the previous page in one move.
                    if (!(target > pageStart)) {
                        pageStart = target
                    }
                    if (view.currentXOffset != pageStart) {
                        view.animationManager.startXAnimation(view.currentXOffset, pageStart, null)
                    }
                }
            } else {
                // Vertical scroll settings still move along X here, by the same
                // three-quarter-width step clamped to [-scrollLimit, 0].
                val target = max(-scrollLimit, min(0.0f, view.currentXOffset + scrollStep))
                view.animationManager.startXAnimation(view.currentXOffset, target, null)
            }
        }
    }

    override fun onEditStarted() {
        // The main view's selection takes priority over the popup note's when both have one.
        val targetPdf = when {
            pdfView?.hasSelection() == true -> pdfView
            getPopupNotePdfView()?.hasSelection() == true -> getPopupNotePdfView()
            else -> null
        }

        if (targetPdf != null) {
            val selectedAnnotation = targetPdf.selectedAnnotation
            val annotationSelectionView = selectedAnnotation as? AnnotationSelectionView
            val annotationData = annotationSelectionView?.annotationData
            if (annotationData is TextBox) {
                val editText = targetPdf.editingTextBox
                val pageIndex = editText.pageIndex
                val alignment = targetPdf.getPageSize(pageIndex)
                val cropBox = targetPdf.getPageBounds(pageIndex)
                val docScale = 1.0f

                val scaledTextSize = editText.textSize * docScale

                val editPaint = Paint()
                TextBoxEditText.applyPaintDefaults(editPaint)
                editPaint.textSize = scaledTextSize

                val descent = editPaint.fontMetrics.descent
                val ascent = editPaint.fontMetrics.ascent
                val lines = editText.lines
                if (lines != null) {
                    // Line data that disagrees with the line count is only logged; the later steps
                    // still run.
                    if (lines.size != editText.lineCount) {
                        Log.w("Convert Error", "Not match lineInfo for TextInfomation")
                    } else if (lines.isNotEmpty()) {
                        // The paragraph count computed here is not used further in this method.
                        val paragraphs = ParagraphBlock.ParagraphFactory.run {
                            buildParagraphs(editText.jstyle ?: TextStyle.TextStyleFactory.default, lines)
                        }
                        val paragraphLineCount = paragraphs.firstOrNull()?.paragraph?.spans?.size ?: lines.size
                    }
                }
                // Build baseText info for the text box
                val baseText = editText.buildTextInfo(alignment, cropBox.width(), docScale)

                val aim = baseText?.first
                if (aim != null) {
                    val finalRotation = targetPdf.getPageRotation(pageIndex).toFloat()

                    // Measure the text to calculate proper width
                    val calculatedTextWidth =
                        (TextDrawer.measureTextWidth(
                            annotationData,
                            Size(cropBox.width(), cropBox.height()),
                            finalRotation
                        ) + editText.paddingLeft + editText.paddingRight).toInt()

                    // A selection rectangle already set is kept. The text box width is never less
                    // than the measured text width plus padding.
                    if (targetPdf.selectionRect == null) {
                        targetPdf.selectionRect = RectF(
                            editText.x,
                            editText.y,
                            editText.x + max(editText.width, calculatedTextWidth),
                            editText.y + editText.height
                        )
                    }

                    // The annotation rotation is in radians; the rotation helper takes degrees.
                    val rotation = GeometryUtils.radiansToDegrees(annotationData.rotation)

                    // Keep the rotated left-top corner of the text box where the selection's corner is
                    val newRect = RectF(editText.x, editText.y, editText.x + max(editText.width, calculatedTextWidth), editText.y + editText.height)
                    val leftTop = android.graphics.PointF(newRect.left, newRect.top)
                    val center = android.graphics.PointF(newRect.centerX(), newRect.centerY())
                    val rotatedLT = GeometryUtils.rotatePoint(leftTop, center, rotation.toDouble()) ?: leftTop

                    val currentRect = RectF(targetPdf.selectionRect)
                    val currentLT = android.graphics.PointF(currentRect.left, currentRect.top)
                    val currentCenter = android.graphics.PointF(currentRect.centerX(), currentRect.centerY())
                    val neLT = GeometryUtils.rotatePoint(currentLT, currentCenter, rotation.toDouble()) ?: currentLT

                    val dx = neLT.x - rotatedLT.x
                    val dy = neLT.y - rotatedLT.y

                    rotatedLT.x += dx
                    rotatedLT.y += dy
                    val movedRect = RectF(newRect)
                    movedRect.offset(dx, dy)

                    // Rotating back by the negative angle about the moved rectangle's center gives
                    // the unrotated left-top to store. If rotation gives null, the moved
                    // rectangle's corner is used.
                    val finalLT = GeometryUtils.rotatePoint(rotatedLT, android.graphics.PointF(movedRect.centerX(), movedRect.centerY()), -rotation.toDouble())
                        ?: android.graphics.PointF(movedRect.left, movedRect.top)

                    editText.x = finalLT.x
                    editText.y = finalLT.y
                }
            }
        }
    }

    fun updateToolMode(isToast: Boolean) {
        // The SIMPLY view mode always takes the bottom toolbar path, even when pen input is
        // enabled.
        val touchMode = ConfigManager.getLaserMode()
        val isSimply = touchMode == ViewMode.SIMPLY
        when (ConfigManager.getInputMode()) {
            InputMode.GESTURE -> {
                if (isToast) {
                    showToast(R.string.toast_msg_gesture_mode)
                }
                // While the floating toolbar is visible only its mode icon changes; the bottom
                // bars stay as they are.
                if (floatingToolContainer?.visibility != View.VISIBLE) {
                    if (!ConfigManager.isPenInputEnabled() || isSimply) {
                        draggableButton?.setImageResource( R.drawable.ic_toolbar_gesturemode)

                        // Gesture mode hides the pen row and keeps the bottom bar; pen mode shows
                        // both.
                        bottomLayout?.visibility = View.GONE
                        bottomBar?.visibility = View.VISIBLE

                        penButtonList?.invalidateAdapter()
                        toolButtonList?.updateItemSelection(true)
                        toolButtonList?.resetItemState()
                        toolButtonList?.itemListAdapter?.notifyDataSetChanged()

                        layoutFloatingToolbar(false)
                    }
                } else {
                    floatingToolContainer?.updateModeIcon(true)
                }
            }

            InputMode.PEN -> {
                if (isToast) {
                    showToast(R.string.toast_msg_pen_mode)
                }
                if (floatingToolContainer?.visibility != View.VISIBLE) {
                    if (!ConfigManager.isPenInputEnabled() || isSimply) {
                        draggableButton?.setImageResource( R.drawable.ic_toolbar_penmode)

                        bottomLayout?.visibility = View.VISIBLE
                        bottomBar?.visibility = View.VISIBLE

                        penButtonList?.invalidateAdapter()
                        toolButtonList?.resetItemState()
                        toolButtonList?.itemListAdapter?.notifyDataSetChanged()

                        layoutFloatingToolbar(false)

                        updatePenToolbarVisibility()
                    }
                } else {
                    floatingToolContainer?.updateModeIcon(false)
                }
            }

            // Reading mode only shows the toast; the toolbars are left unchanged.
            InputMode.READING -> {
                if (isToast) {
                    showToast(R.string.toast_msg_reading_mode)
                }
            }

            else -> {}
        }
        // Runs for every input mode, including reading and unknown ones.
        updateSimplyToolIcons()
    }

    fun scrollToNextPage(popupNote: Boolean) {
        if (TextBoxEditorManager.isEditing()) {
            return
        }
        val view = if (popupNote) getPopupNotePdfView() else pdfView
        if (view != null && !view.animationManager.isAnimating) {
            val scrollStep = view.width * 3 / 4.0f
            var scrollLimit = view.getMaxScrollOffset(view.currentPage, view.zoom)
            if (view.scrollSettings.isHorizontal) {
                scrollLimit = view.zoomedDocLen - view.width
            }
            if (view.scrollSettings.isHorizontal) {
                // A page wider than the view is scrolled through before moving to the next page.
                val pageStart = -view.getPageOffset(view.currentPage, view.zoom)
                val pageLength = view.getPageLength(view.currentPage, view.zoom)
                val nextPageIndex = view.moveNextPageIndex
                val nextPageStart = -view.getPageOffset(nextPageIndex, view.zoom)
                val nextPageLength = view.getPageLength(nextPageIndex, view.zoom)
                val pagesFitWidth = view.width >= pageLength && view.width >= nextPageLength
                // A narrow page sitting at the same position as the last page means the end of the
                // document is reached, so nothing scrolls.
                if (view.width > pageLength) {
                    val pdfLayoutInfo = view.pdfLayoutInfo
                    if (pdfLayoutInfo != null && pdfLayoutInfo.getPagePosition(view.currentPage, 1.0f)
                        == pdfLayoutInfo.getPagePosition(pdfLayoutInfo.pageCount - 1, 1.0f)
                    ) {
                        return
                    }
                }
                // The index check stops a jump onto the current page when it is already the last
                // one.
                if (pagesFitWidth && nextPageIndex != view.currentPage) {
                    view.jumpTo(nextPageIndex, true)
                } else {
                    // The offset at which the current page's right edge meets the view's right
                    // edge. Example: start -1000, length 1200, width 800 gives -1400.
                    var pageEnd = pageStart - pageLength + view.width
                    // Only once the page end is showing does the next move go to the next page's
                    // start.
                    if (pageEnd == view.currentXOffset) {
                        if (nextPageStart != pageStart) {
                            view.animationManager.startXAnimation(view.currentXOffset, nextPageStart, null)
                        }
                    } else {
                        // Moving forward means a smaller (more negative) X offset: step three
                        // quarters of the view width, clamped to [-scrollLimit, 0].
                        val target = max(-scrollLimit, min(0.0f, view.currentXOffset - scrollStep))
                        // If the step would pass the end of the current page, stop at the page end
                        // so the next page is not entered partway.
                        if (!(target < pageEnd)) {
                            pageEnd = target
                        }
                        if (view.currentXOffset != pageEnd) {
                            view.animationManager.startXAnimation(view.currentXOffset, pageEnd, null)
                        }
                    }
                }
            } else {
                val target = max(-scrollLimit, min(0.0f, view.currentXOffset - scrollStep))
                view.animationManager.startXAnimation(view.currentXOffset, target, null)
            }
        }
    }

}
