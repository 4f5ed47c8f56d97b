package com.belvirix.flexcilnote.writingView

import app.ui.callbacks.ActionListener
import android.graphics.PointF
import android.util.Log
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import annotations.TextAnnotationImpl
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteTitleBar
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditorManager
import geometry.GeometryUtils
import app.gesture.GestureClassifier
import app.gesture.PointBounds
import app.gesture.SelectionState
import handlers.FileIoHandler
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import input.ToolSelector
import listeners.ItemChangeCallback
import pdf.gesture.GestureListener
import pdfview.PdfView
import render.SelectionNode
import app.render.TextRenderNode
import render.TextRunNode
import app.render.TreeCursor
import model.result.ResultHolder
import app.config.SelectionRange
import app.writing.listeners.ToolListener
import kotlin.Pair

class WritingFragment : Fragment(), DrawingGestureHandler, ToolSelector.ToolSelectionListener,
    GestureConnectorView.MovableHitTester, GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.LongpressHitTester, GestureListener, TextBoxEditorManager.EditorCallbacks,
    ActionListener,
    ModeChangeListener, PdfView.PDFViewListener, StrokeRenderer, ToolListener {
    companion object

    lateinit var pendingPinchScale: Pair<Float, Float>
    lateinit var lastTouchPoint: PointF

    var pdfView: AnnotationPDFView? = null
    var drawingSurface: HenaDrawingSurfaceView? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var actionButton: ImageButton? = null
    var popupNoteTitleBar: PopupNoteTitleBar? = null
    var fileIoHandler: FileIoHandler? = null
    var secondaryPdfView: AnnotationPDFView? = null

    override fun applyPopupLayoutOption(option: Int?) {
        val container = popupNoteContainer
        val popupView = container?.popupNoteView
        val layoutOptionInt = popupView?.pdfLayoutOption
        // Layout is applied only when both the container and the popup note's layout option exist;
        // otherwise nothing changes.
        if (container != null && layoutOptionInt != null)  {
            container.popupNotePDFView?.applyPdfLayoutOption(
                layoutOptionInt.layoutMode,
                layoutOptionInt.pageSpacing,
                layoutOptionInt.fitMode,
                layoutOptionInt.horizontalMargin,
                layoutOptionInt.verticalMargin,
                option
            )
        }
    }
    override fun cancelPendingMessages() {
        // Pending messages 1 and 2 are dropped from the file I/O handler so queued work does not
        // run after cancellation.
        fileIoHandler?.removeMessages(1)
        fileIoHandler?.removeMessages(2)
    }

    override fun onCloseCurvedGesture(
        gesture: GestureClassifier.GestureType,
        trajectory: PointBounds
    ): Boolean {
        val pdfTarget = secondaryPdfView ?: return false
        var didHandle = false

        val gestureResult = pdfTarget.convertToPageCoordinates(trajectory)
        if (gestureResult != null) {
            val pageIndex = gestureResult.first!!
            val pageBounds = gestureResult.second

            val pageSize = pdfTarget.getPageSize(pageIndex)
            // A zero page width falls back to 1 so the division below never divides by zero; an
            // empty page then keeps raw coordinates.
            val pageWidth = if (pageSize.width == 0f) 1f else pageSize.width
            // Both x and y are divided by the page width, so points are normalized to page width
            // units and y can exceed 1 on a tall page. Example: width 600, point (300, 900) maps
            // to (0.5, 1.5).
            val mappedPoints = pageBounds.points.map { point ->
                PointF(point.x / pageWidth, point.y / pageWidth)
            }

            // A closed curve that matches an existing target on the page wins; text selection is
            // only tried when it does not.
            didHandle = if (pdfTarget.matchClosedCurve(pageIndex, mappedPoints, true)) {
                true
            } else {
                val pageResult = pdfTarget.getPageResult(pageIndex)
                if (pageResult != null) {
                    val pageNode = pageResult.root
                    var bestCandidate: SelectionNode? = null
                    val rootTransform = PointF(0f, 0f)

                    var bestOverlap = 0f

                    for (child in pageNode.children) {
                        if (child is SelectionNode) {

                            val childBounds = android.graphics.RectF(child.bounds)
                            childBounds.offset(rootTransform.x, rootTransform.y)

                            if (!GeometryUtils.intersectsRect(childBounds, pageBounds.bounds())) {
                                continue
                            }

                            val childBoundRect = android.graphics.RectF(child.bounds)
                            childBoundRect.offset(rootTransform.x, rootTransform.y)
                            GeometryUtils.normalizeRect(childBoundRect)
                                .intersect(GeometryUtils.normalizeRect(pageBounds.bounds()))
                            val overlapArea = childBoundRect.width() * childBoundRect.height()
                            val childBounds0Area = child.bounds.width() * child.bounds.height()
                            // Ratio is the share of the child's own area covered by the gesture
                            // bounds. Example: child 100x50 (area 5000), overlap 40x50 (area 2000)
                            // gives 0.4. A zero-area child yields an infinite or NaN ratio.
                            val ratio = overlapArea / childBounds0Area

                            // Strict comparison against a start of 0 means a child with zero
                            // overlap is never picked, and on ties the first child kept wins.
                            if (bestOverlap < ratio) {
                                bestOverlap = ratio
                                bestCandidate = child
                            }
                        }
                    }

                    var bestMatch: SelectionState?

                    if (bestCandidate != null) {
                        val rootB = pageNode.bounds

                        // Text is selected only when the trajectory forms a closed shape; an open
                        // stroke leaves no selection.
                        if (GestureClassifier.isClosed(pageBounds)) {
                            val offset = PointF(0f, 0f)
                            val transformedBounds = pageBounds.bounds()
                            var startNode: TextRenderNode? = null
                            var endNode: TextRenderNode? = null
                            var startChildEligibleIndex = -1
                            var endChildEligibleIndex = -1
                            var startLogicalIndex = -1
                            var endLogicalIndex = -1

                            var logicalChildIndex = 0
                            for (child in bestCandidate.children) {
                                for (i in 0 until child.children.size) {
                                    val childNode = child.children[i]
                                    val boundsForChild = android.graphics.RectF(childNode.bounds)
                                    boundsForChild.offset(offset.x, offset.y)

                                    // Lines outside the page root bounds are skipped before any
                                    // overlap is measured.
                                    if (!android.graphics.RectF.intersects(rootB, childNode.bounds)) continue

                                    val transformRect = android.graphics.RectF(transformedBounds)

                                    if (!android.graphics.RectF.intersects(transformRect, boundsForChild)) {
                                        continue
                                    }

                                    val intersectionArea: Float
                                    // When the gesture rectangle contains the line, the gesture's
                                    // own area is used, which can exceed the line's area and
                                    // always passes the 30% test below.
                                    if (transformRect.contains(boundsForChild)) {
                                        intersectionArea = transformRect.width() * transformRect.height()
                                    } else {
                                        val intersection = android.graphics.RectF(transformRect)
                                        intersection.intersect(boundsForChild)
                                        intersectionArea = intersection.width() * intersection.height()
                                    }

                                    val boundsArea = boundsForChild.width() * boundsForChild.height()

                                    // A line counts as selected only when more than 30% of its
                                    // area lies inside the gesture. Example: line area 1000 needs
                                    // an intersection above 300.
                                    if (intersectionArea > boundsArea * 0.3) {
                                        if (child is TextRenderNode) {
                                            var stackTextNode = child
                                            // The first eligible line seeds both ends of the
                                            // range; later lines only move the start earlier or
                                            // the end later in (logical child, line) order.
                                            if (startLogicalIndex < 0) {
                                                startNode = stackTextNode
                                                startChildEligibleIndex = i
                                                startLogicalIndex = logicalChildIndex
                                            }
                                            if (endLogicalIndex < 0) {
                                                endNode = stackTextNode
                                                endChildEligibleIndex = i
                                                endLogicalIndex = logicalChildIndex
                                            }
                                            // The start moves only when this position comes before
                                            // the current start, ordered by logical child index
                                            // and then line index.
                                            if (logicalChildIndex > startLogicalIndex || (logicalChildIndex >= startLogicalIndex && i >= startChildEligibleIndex)) {
                                            } else {
                                                startNode = stackTextNode
                                                startChildEligibleIndex = i
                                                startLogicalIndex = logicalChildIndex
                                            }
                                            // The end moves only when this position is at or after
                                            // the current end in the same ordering.
                                            if (logicalChildIndex < endLogicalIndex || (logicalChildIndex <= endLogicalIndex && i < endChildEligibleIndex)) {
                                            } else {
                                                endNode = stackTextNode
                                                endChildEligibleIndex = i
                                                endLogicalIndex = logicalChildIndex
                                            }
                                        }
                                    } else {
                                        Log.d("ClosedCurve Gesture", "30% 미만입니다")
                                        continue
                                    }
                                }
                                // Counts every child of the candidate, including non-text
                                // children, so logical indices stay aligned with child order.
                                logicalChildIndex++
                            }

                            if (startNode != null && endNode != null) {
                                // The coerce calls keep the stored line indices inside the node's
                                // children bounds.
                                val startContainer =
                                    startNode.children[startChildEligibleIndex.coerceAtLeast(0)]
                                val endLine = endNode.children[endChildEligibleIndex.coerceAtMost(endNode.children.size - 1)]
                                var mergedBounds = android.graphics.RectF()

                                var firstStack: TextRunNode? = null
                                // The selection starts at the first text run of the first selected
                                // line and ends at the last text run of the last selected line.
                                for (line in startContainer.children) {
                                    if (line is TextRunNode) {
                                        firstStack = line
                                        mergedBounds = android.graphics.RectF(line.bounds)
                                        break
                                    }
                                }
                                var lastStack1: TextRunNode? = null
                                for (line in endLine.children.reversed()) {
                                    if (line is TextRunNode) {
                                        lastStack1 = line
                                        mergedBounds.union(line.bounds)
                                        break
                                    }
                                }

                                val finalFirstStack = firstStack
                                val lastStack = lastStack1

                                if (finalFirstStack != null && lastStack != null) {
                                    // Combined bounds from the two runs are preferred; the manual
                                    // union is used only when unionBounds returns null.
                                    mergedBounds =
                                        SelectionNode.unionBounds(
                                            finalFirstStack,
                                            lastStack
                                        ) ?: mergedBounds

                                    bestMatch = SelectionState().apply {
                                        style = SelectionRange(
                                            TreeCursor(
                                                finalFirstStack,
                                                TreeCursor.Location.startOfObject
                                            ),
                                            TreeCursor(
                                                lastStack,
                                                TreeCursor.Location.endOfObject
                                            )
                                        )
                                        bounds = mergedBounds
                                    }
                                } else {
                                    bestMatch = null
                                }
                            } else {
                                bestMatch = null
                            }
                        } else {
                            bestMatch = null
                        }
                    } else {
                        bestMatch = null
                    }

                    // The page index is set on the match only after it is built, since
                    // SelectionState is created without one.
                    bestMatch?.pageIndex = pageIndex

                    val resultHolder = if (bestMatch != null) ResultHolder(bestMatch) else null
                    val annotationObject = resultHolder?.result
                    val annotation = if (annotationObject != null) {
                        TextAnnotationImpl(
                            annotationObject.pageIndex,
                            annotationObject.style,
                            annotationObject.bounds
                        )
                    } else {
                        null
                    }

                    // Commit runs even when no text matched, passing a null annotation; the result
                    // then depends on whether the view holds a selection afterwards.
                    pdfTarget.commitAnnotation(annotation, true, true, "onGestureCloseCurved")
                    pdfTarget.hasSelection()
                } else {
                    false
                }
            }
        }

        // The drawing surface is told only when one of the paths above handled the gesture.
        if (didHandle) {
            drawingSurface?.onGestureHandled("onGestureActionCloseCurved")
        }
        return didHandle
    }
    inner class ItemChangeListener : ItemChangeCallback {
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }
    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    fun scrollByHalfScreen(isPopupNote: Boolean) {
        // No scrolling while a text box is being edited.
        if (TextBoxEditorManager.isEditing()) return
        val pdf = if (isPopupNote) getPopupNotePdfView() else pdfView
        if (pdf != null) {
            // Scrolls three quarters of the view height. Example: a 1200 px tall view scrolls 900
            // px.
            val scrollDelta = (pdf.height * 3).toFloat() / 4.0f
            val currentYOffset = pdf.getPageYOffset(pdf.getCurrentPage(), pdf.getZoom())
            // Offsets are negative going down the document. In continuous mode the limit is the
            // current page's offset; otherwise it is the end of the zoomed document minus the view
            // height.
            val maxScroll = -(if (pdf.layoutConfig.isContinuous) currentYOffset else (pdf.getZoomedDocLen() - pdf.getHeight()).toFloat())
            pdf.getAnimationManager().animateScrollTo(
                pdf.getCurrentYOffset(),
                java.lang.Math.max(maxScroll, java.lang.Math.min(0.0f, pdf.getCurrentYOffset() + scrollDelta)),
                null
            )
        }
    }
    fun goToPreviousPage(z: Boolean) {
        // Page navigation is ignored while a text box is being edited.
        if (TextBoxEditorManager.isEditing()) {
            return
        }

        val popupNotePdfView: AnnotationPDFView?
        if (z) {
            popupNotePdfView = getPopupNotePdfView()
        } else {
            popupNotePdfView = pdfView
        }
        // The flag picks the popup note's PDF view over the main one; nothing happens when the
        // chosen view is null.
        popupNotePdfView?.scrollToPageIndex(popupNotePdfView.getMovePrevPageIndex(), true)
    }

    override fun onCleared() {

    }
    override fun onRectangleGesture(
        gesture: GestureClassifier.GestureType,
        trajectory: PointBounds
    ): Boolean {
        // Rectangle gestures apply only to the secondary PDF view; without one the gesture is left
        // unhandled.
        val pdfTarget = this.secondaryPdfView ?: return false
        val result = pdfTarget.matchRectangle(trajectory)
        if (result) {
            drawingSurface?.onGestureHandled("onGestureRectangle")
        }
        return result
    }
}
