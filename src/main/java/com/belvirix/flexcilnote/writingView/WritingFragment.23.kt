package com.belvirix.flexcilnote.writingView

import app.ui.callbacks.ActionListener
import android.graphics.PointF
import android.graphics.RectF
import android.os.HandlerThread
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.u_2
import androidx.fragment.app.Fragment
import app.shape.ShapeObject
import app.shape.TextAnnotation
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import app.settings.ConfigManager
import doctasks.OpenDocumentTask
import app.document.core.DocumentManager
import app.document.core.TextCallback
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import drawinput.ToolSelector
import save.FileTaskHandler
import fileio.FileTaskRegistry
import geometry.CryptoHelper
import geometry.GeometryUtils
import app.gesture.GestureClassifier
import app.gesture.PointBounds
import app.gesture.SelectionState
import listutils.ListUtils
import model.result.ResultHolder
import pdfview.PdfView
import app.render.ConfigWrapperF
import app.render.SelectionBounds
import app.render.TextRenderNode
import app.render.TreeCursor
import app.config.SelectionRange
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditorManager
import writingstate.WritingState
import app.writing.listeners.PopupDocumentTask
import app.writing.listeners.ToolListener

class WritingFragment : Fragment(),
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

    // region Views
    var pdfView: AnnotationPDFView? = null
    var drawingSurface: HenaDrawingSurfaceView? = null
    var penButtonList: PenButtonListView? = null
    var handlerThread: HandlerThread? = null
    var fileIoHandler: FileTaskHandler? = null
    var gestureListener: GestureListener? = null
    var active: Boolean = false
    var secondaryPdfView: AnnotationPDFView? = null
    var hasPendingScroll: Boolean = false
    var editMode: ObjectEditMode = ObjectEditMode.NONE
    lateinit var writingState: WritingState

    // Offset of the page view that received the current drag/pinch gesture
    var lastTouchPoint: PointF = PointF()
    // endregion

    // region Inner Classes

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

    inner class ItemChangeListener : TextCallback {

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
    // endregion

    override fun onGestureBracket(gesture: GestureClassifier.GestureType, trajectory: PointBounds): Boolean {
        // Bracket gestures are resolved only against the secondary PDF view; without one the
        // gesture is not consumed and false is returned.
        val pdfView = secondaryPdfView ?: return false

        // Becomes true only when a commit leaves the view with a selection, which is also what
        // clears the drawn stroke at the end.
        var z = false

        val bracketRect = pdfView.convertToPageCoordinates(trajectory)
        if (bracketRect != null) {
            val pageIndex = bracketRect.first as Int
            val pointBounds = bracketRect.second as PointBounds
            val pageHolder = pdfView.getPageHolder(pageIndex)
            if (pageHolder != null) {
                val root = pageHolder.root

                val grid = GestureClassifier.buildGrid(pointBounds.points)
                // A stray cell in the stroke grid means the shape is not a clean bracket, so no
                // side is assigned and no text is selected.
                val side = if (GestureClassifier.hasStrayCell(grid.gridData)) {
                    GestureClassifier.SideHint.none
                } else {
                    GestureClassifier.classifySide(grid.gridScore)
                }

                var tempSelection: SelectionState? = null
                if (side == GestureClassifier.SideHint.none) {
                    Log.d("Gesture", "bracket Direction none")
                } else {
                    val brushSize = CryptoHelper.initialSpacing
                    // A perfectly vertical stroke would give zero width, so the width falls back
                    // to the x position plus one; otherwise it is the signed horizontal span,
                    // which the swaps below may flip.
                    val bracketW = if (pointBounds.firstPoint().x == pointBounds.lastPoint().x) pointBounds.firstPoint().x + 1 else pointBounds.lastPoint().x - pointBounds.firstPoint().x

                    var left = pointBounds.firstPoint().x
                    var top = pointBounds.firstPoint().y
                    var right = pointBounds.firstPoint().x + bracketW
                    // This reduces to the last point's y, so top and bottom span the stroke from
                    // its first to its last point.
                    var bottom = pointBounds.firstPoint().y + pointBounds.lastPoint().y - pointBounds.firstPoint().y

                    // A bracket drawn bottom to top gives top greater than bottom; the swap
                    // restores a positive height before the rect is built.
                    if (top > bottom) {
                        val temp = pointBounds.firstPoint().y
                        top = bottom
                        bottom = temp
                    }

                    if (left > right) {
                        val temp2 = pointBounds.firstPoint().x
                        left = right
                        right = temp2
                    }

                    val expandedRect = RectF(left, top, right, bottom)

                    // The rect is widened by the brush spacing toward the side the bracket opens,
                    // so text just beside a thin vertical stroke still overlaps it.
                    if (side == GestureClassifier.SideHint.left) {
                        Log.d("Gesture", "### 2nd gesture: left bracket")
                        expandedRect.right += brushSize
                    } else if (side == GestureClassifier.SideHint.right) {
                        Log.d("Gesture", "### 2nd gesture: right bracket")
                        expandedRect.left -= brushSize
                    }

                    var bestCollection: SelectionBounds? = null
                    var bestOverlap = 0.0f

                    // Children are walked in reverse and only a strictly greater ratio replaces
                    // the best, so on a tie the last child in the list wins.
                    for (node in ListUtils.reversed(root.children)) {
                        val child = node as? SelectionBounds ?: continue

                        val previous = bestCollection
                        if (previous != null) {
                            // This intersect result is discarded and does not change the rect or
                            // the choice below.
                            val r = RectF(previous.bounds)
                            r.inset(0.0f, 0.0f)
                            GeometryUtils.normalizeRect(r).intersect(GeometryUtils.normalizeRect(expandedRect))
                        }

                        val t = RectF(child.bounds)
                        t.inset(0.0f, 0.0f)
                        val overlapRatio = if (GeometryUtils.intersectsRect(t, expandedRect)) {
                            // The area here is the whole candidate rect, not the intersection, so
                            // any overlapping child scores 1.0; for example a 100 by 20 child
                            // yields 2000 / 2000.
                            val intersectedArea = Math.abs(t.width()) * Math.abs(t.height())
                            val candidateArea = Math.abs(child.bounds.width()) * Math.abs(child.bounds.height())
                            intersectedArea / candidateArea
                        } else {
                            0.0f
                        }

                        // bestOverlap starts at 0, so a child with no overlap is never chosen and
                        // bestCollection can stay null.
                        if (bestOverlap < overlapRatio) {
                            bestOverlap = overlapRatio
                            bestCollection = child
                        }
                    }

                    val collection = bestCollection
                    Log.d("gesture bracket", if (collection != null) "Find Collumn" else "not Found Collumn")

                    if (collection != null) {
                        val pdfPage = root.bounds
                        val brushSpacing = CryptoHelper.initialSpacing
                        var normalizedRect: ConfigWrapperF? = null
                        var targetRow: ConfigWrapperF? = null
                        var startIndex = -1
                        var endIndex = -1

                        for (columnRect in collection.children) {
                            // The probe line sits on the bracket's open side: its right edge for a
                            // left bracket and its left edge for a right bracket.
                            val startX = if (side == GestureClassifier.SideHint.left) {
                                pointBounds.bounds().right
                            } else if (side == GestureClassifier.SideHint.right) {
                                pointBounds.bounds().left
                            } else {
                                0.0f
                            }

                            val startY = pointBounds.bounds().top
                            val endY = pointBounds.bounds().height() + pointBounds.bounds().top

                            // A zero-width vertical line covering the stroke's height, widened by
                            // the brush spacing on both sides, so rows are matched by horizontal
                            // proximity.
                            val halfSpacing = RectF(startX, startY, startX, endY)
                            val negativeSpacing = -brushSpacing
                            halfSpacing.inset(negativeSpacing, 0.0f)

                            val size = columnRect.children.size
                            for (i in 0 until size) {
                                val rowItem = columnRect.children[i]
                                val itemBounds = rowItem.bounds
                                // Rows lying wholly outside the page bounds are skipped and can
                                // never start or end the selection.
                                if (!pdfPage.intersects(
                                        itemBounds.left,
                                        itemBounds.top,
                                        itemBounds.right,
                                        itemBounds.bottom
                                    )
                                ) {
                                    continue
                                }

                                // A row narrower than its column is widened to the column width,
                                // so short lines still reach the column's far edge.
                                var rowRect = if (rowItem.bounds.width() < columnRect.bounds.width()) {
                                    RectF(
                                        rowItem.bounds.left,
                                        rowItem.bounds.top,
                                        rowItem.bounds.left + columnRect.bounds.width(),
                                        rowItem.bounds.top + rowItem.bounds.height()
                                    )
                                } else {
                                    RectF(rowItem.bounds)
                                }

                                // For a left bracket only the row's left edge, padded by the
                                // spacing, is tested; for a right bracket only the right edge.
                                if (side == GestureClassifier.SideHint.left) {
                                    rowRect = RectF(rowRect.left, rowRect.top, rowRect.left, rowRect.bottom)
                                    rowRect.inset(negativeSpacing, 0.0f)
                                } else if (side == GestureClassifier.SideHint.right) {
                                    // The right-bracket case uses the row's bottom as both top and
                                    // bottom, so only a point at its lower right is tested.
                                    rowRect = RectF(rowRect.right, rowRect.bottom, rowRect.right, rowRect.bottom)
                                    rowRect.inset(negativeSpacing, 0.0f)
                                }

                                if (rowRect.intersects(
                                        halfSpacing.left,
                                        halfSpacing.top,
                                        halfSpacing.right,
                                        halfSpacing.bottom
                                    )
                                ) {
                                    // The first matching row fixes the start column and index;
                                    // later matches only move the end, so the range runs from the
                                    // first hit to the last hit in iteration order.
                                    if (normalizedRect == null) {
                                        normalizedRect = columnRect as? ConfigWrapperF
                                        targetRow = columnRect as? ConfigWrapperF
                                        startIndex = i
                                        endIndex = startIndex
                                    } else {
                                        targetRow = columnRect as? ConfigWrapperF
                                        endIndex = i
                                    }
                                }
                            }
                        }

                        if (normalizedRect != null && targetRow != null) {
                            // The indices are clamped so the lookups stay in range, covering a
                            // stale -1 or an end index past the last column's size.
                            val firstTextNode = normalizedRect.children[Math.max(startIndex, 0)]
                            val lastChildren = targetRow.children
                            val lastTextNode = lastChildren[Math.min(endIndex, lastChildren.size - 1)]

                            var selectionRect = RectF()

                            // Start bounds from the first text node of the first row
                            var gridStartRect: TextRenderNode? = null
                            // Only the first text node of the start row is used; non-text children
                            // are skipped.
                            for (child in firstTextNode.children) {
                                val textNode = child as? TextRenderNode ?: continue
                                gridStartRect = textNode
                                selectionRect = RectF(textNode.bounds)
                                break
                            }

                            // End bounds from the last text node of the last row
                            var gridEndRect: TextRenderNode? = null
                            // Walking the last row in reverse picks its final text node, and the
                            // union extends the rect to reach it.
                            for (child in ListUtils.reversed(lastTextNode.children)) {
                                val textNode = child as? TextRenderNode ?: continue
                                gridEndRect = textNode
                                val rect = textNode.bounds
                                selectionRect = RectF(selectionRect)
                                selectionRect.union(rect.left, rect.top)
                                selectionRect.union(rect.right, rect.bottom)
                                break
                            }

                            if (gridStartRect != null && gridEndRect != null) {
                                // If a union of the two nodes can be computed it replaces the rect
                                // built from the corner points.
                                val bounds = SelectionBounds.unionBounds(gridStartRect, gridEndRect)
                                if (bounds != null) {
                                    selectionRect = bounds
                                }

                                val newSelection = SelectionState()
                                // The selection covers the whole first node through the whole last
                                // node, not a partial character range.
                                val startTreeCursor = TreeCursor(gridStartRect, TreeCursor.Location2.startOfObject)
                                val endTreeCursor = TreeCursor(gridEndRect, TreeCursor.Location2.endOfObject)
                                val selectionRange = SelectionRange(startTreeCursor, endTreeCursor)
                                newSelection.style = selectionRange
                                newSelection.bounds = selectionRect
                                tempSelection = newSelection
                            }
                        }
                    }
                }

                if (tempSelection != null) {
                    tempSelection.pageIndex = pageIndex
                }

                val annotation = if (tempSelection != null) ResultHolder(tempSelection) else null

                val selectionState = if (annotation != null) {
                    val state = annotation.result
                    TextAnnotation(state.pageIndex, state.style, state.bounds)
                } else {
                    null
                }

                // With nothing found, a committed null clears any selection, except when the
                // current selection came from a long press, which is left alone.
                if (selectionState == null) {
                    val selectedAnnotation = pdfView.selectedAnnotation
                    if (selectedAnnotation?.selectionType == ShapeObject.SelectionType.LONGPRESSED) {
                        z = false
                    } else {
                        pdfView.commitObject(selectionState, true, true, "onGestureBracket")
                        z = pdfView.hasSelection()
                    }
                } else {
                    pdfView.commitObject(selectionState, true, true, "onGestureBracket")
                    z = pdfView.hasSelection()
                }
            }
        }

        if (z) {
            // The bracket stroke is removed from the canvas only when it produced a selection;
            // otherwise it stays as drawn.
            drawingSurface?.clearCanvas("onGestureActionBracket")
        }
        return z
    }

    /**
     * Called repeatedly; each step runs only when its piece is missing, so the thread, the handler
     * and the registry entry are created once.
     */
    fun ensureFileIoThread() {
        if (handlerThread == null) {
            val thread = HandlerThread("FileIo Access").also { handlerThread = it }
            // A freshly created HandlerThread is never alive, so it is always started here; its
            // looper is needed before the handler is built.
            if (!thread.isAlive) {
                handlerThread!!.start()
            }
        }
        if (fileIoHandler == null) {
            fileIoHandler = FileTaskHandler(handlerThread!!.looper).apply { this.active = true }.also {
                FileTaskRegistry.handler = it
            }
        }
        // The registry may have been cleared separately, so it is pointed back at the existing
        // handler.
        if (FileTaskRegistry.handler == null) {
            FileTaskRegistry.handler = fileIoHandler
        }
    }

    fun updatePenToolbarVisibility() {
        val addPenContainer = view?.findViewById<View>(R.id.id_toolbar_btn_addpen_container)
        val separator = view?.findViewById<View>(R.id.id_toolbar_pen_separator1)
        val visibility: Int
        // 8 and 0 are View.GONE and View.VISIBLE: in gesture mode the pen list, the add-pen button
        // and the separator are hidden.
        if (ConfigManager.isGestureMode()) {
            visibility = 8
            penButtonList?.visibility = 8
            addPenContainer?.visibility = 8
            if (separator == null) return
        } else {
            visibility = 0
            penButtonList?.visibility = 0
            addPenContainer?.visibility = 0
            if (separator == null) return
        }
        separator.visibility = visibility
    }

    /**
     * While an object is being moved, resized or rotated, or while a touch falls inside the open
     * text box editor, the gesture is not treated as a page drag or pinch.
     */
    override fun computeOffset(dx: Float, dy: Float, pt1: PointF, pt2: PointF): Boolean {
        if (this.editMode != ObjectEditMode.NONE) {
            return false
        }
        if (TextBoxEditorManager.isVisible()) {
            val pdfViewAndOffset = this.getPdfViewAndOffset(pt1)
            val annotationEditorRect = pdfViewAndOffset.first?.getAnnotationEditorRect() ?: RectF()
            val offset = pdfViewAndOffset.second
            // The editor rect is in page-view coordinates and is shifted by that view's offset to
            // compare it with the touch point.
            annotationEditorRect.offset(offset.x, offset.y)
            if (annotationEditorRect.contains(pt1.x, pt1.y)) {
                return false
            }
        }

        // The listener is the one captured on the last ACTION_DOWN in isTap.
        return this.gestureListener?.computeOffset(dx, dy, pt1, pt2) ?: false
    }

    override fun onScrollPage(delta: Int): Boolean {
        val pdfView = pdfView ?: return false
        val curDocumentKey = pdfView.curDocumentKey ?: return false

        // When this flag is set, paging goes ahead only for a note or planner still below the page
        // limit; anything else is handed to runWhenReady and the scroll is refused.
        if (u_2.g) {
            val session = DocumentManager.openSession(curDocumentKey)
            val applyCommand = session?.fileItem?.isNote ?: false

            val isPlanner = !applyCommand && (session?.fileItem?.isPlanner ?: false)

            val isAlreadySent = if ((applyCommand || isPlanner).not()) {
                true
            } else {
                // The not-null assertion is reached only when the session's file item is a note or
                // planner, so the session is not null here.
                session!!.pageCount >= DocumentManager.pageLimit
            }

            if (isAlreadySent) {
                runWhenReady(null)
                return false
            }
        }

        // A delta of zero counts as the previous direction.
        val isPrevious = delta <= 0
        val createSettingKey = DocumentManager.createSettingKey(
            delta,
            context ?: requireContext(),
            curDocumentKey
        )
        val openDocumentTask = OpenDocumentTask(
            curDocumentKey,
            createSettingKey,
            this,
            delta
        )
        pdfView.post(openDocumentTask)

        val popupPdfView = getPopupNotePdfView()
        // A popup showing the same document is refreshed too, so both views stay in step.
        if (popupPdfView?.curDocumentKey == curDocumentKey) {
            val popupPdfView2 = getPopupNotePdfView()
            val popupDocumentTask = PopupDocumentTask(
                this,
                curDocumentKey,
                0
            )
            popupPdfView2?.post(popupDocumentTask)
        }

        // Cache clearing is done only when moving back.
        if (isPrevious) {
            clearDocumentCache(curDocumentKey)
        }

        return true
    }


    override fun isTap(event: MotionEvent): Boolean {
        // The page view and gesture listener are resolved only on ACTION_DOWN, so later events of
        // the same gesture keep going to the view first touched.
        if (event.action == MotionEvent.ACTION_DOWN) {
            val pdfOffset = getPdfViewAndOffset(PointF(event.x, event.y))
            val view = pdfOffset.first
            gestureListener = view?.getDragPinchGestureListener()
            lastTouchPoint = pdfOffset.second
        }

        val listener = gestureListener
        return listener?.isTap(event) ?: false
    }

}
