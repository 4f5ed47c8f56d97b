package com.belvirix.flexcilnote.writingView

import android.graphics.PointF
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import app.writing.listeners.NoteViewListener
import app.input.DrawingListener
import app.input.PointerEventListener
import app.input.StrokeSampler
import app.input.TouchTracker
import app.drawing.model.ShapeType
import app.document.core.ItemIdListener
import app.ui.callbacks.DocumentEventListener
import je.PopupNoteLayout
import app.shape.ManipulationTarget.ManipulationAction
import app.drawing3.MenuActionListener
import pdf.gesture.ContentEventListener
import app.editing.ToolSelector

/**
 * Hosts the note's PDF views and routes pointer, gesture and menu events to them.
 */
class WritingFragment : Fragment(), PointerEventListener, TouchTracker.Listener,
    GestureConnectorView.PointerListener, GestureConnectorView.TapListener, GestureConnectorView.ScrollListener, ContentEventListener,
    ToolSelector.Listener, DocumentEventListener, DrawingListener, PopupNoteLayout.Listener, MenuActionListener,
    NoteViewListener {

    lateinit var sideMenuButton: ImageButton
    @JvmField
    var pdfView: AnnotationPDFView? = null
    @JvmField
    var secondaryPdfView: AnnotationPDFView? = null
    /**
     * Must be assigned before it is read; onPointerDown sets it only when a handle or point is
     * hit.
     */
    lateinit var editMode: EditMode
    @JvmField
    val dropHereHelper = StrokeSampler

    /**
     * Offset from the touch to the grabbed handle or point, set together with editMode on
     * pointer-down.
     */
    lateinit var dragOffset: PointF
    @JvmField
    var activeIndex: Int = 0
    lateinit var lastTouchPoint: PointF

    /**
     * Both the start and the end of an item id operation refresh item state the same way.
     */
    inner class ItemIdCallback : ItemIdListener {
        override fun onStarted(id: String) {
            updateItemState(false)
        }

        override fun onCompleted(id: String) {
            updateItemState(false)
        }
    }

    inner class PdfViewChangeCallback : AnnotationPDFView.ChangeListener {
        override fun onChanged() {
            updateAnnotationState(false)
        }
    }

    override fun onPointerDown(pt: PointF) {
        // While the sampler is paused a manipulation is already under way, so a new pointer-down
        // starts nothing.
        if (!dropHereHelper.isPaused) {
            // In split secondary mode the shape type comes from the popup note's view, but
            // hit-testing below always uses secondaryPdfView.
            val shapeValue = if (popupNoteLayout?.isSplitSecondaryMode == true) {
                getPopupNotePdfView()?.shapeValue
            } else {
                pdfView?.shapeValue
            }
            // These three shape types hit-test individual points instead of handles.
            val isPencil = (shapeValue == ShapeType.freeformpolygon.value || shapeValue == ShapeType.polyline.value || shapeValue == ShapeType.polylinecurve.value)

            if (!isPencil) {
                val r = if (secondaryPdfView != null) {
                    secondaryPdfView?.determineManipulationActionToolOnDown(PointF(pt.x, pt.y))
                } else null

                // A null result (no secondaryPdfView) also differs from NONE, so it enters this
                // branch, pauses the sampler, then falls to else and unpauses; either way the
                // method returns without pencil handling.
                if (r?.first != ManipulationAction.NONE) {
                    // Sampling is paused before the action is known; the else branch restores it
                    // when the action maps to no edit mode.
                    dropHereHelper.isPaused = true
                    when(r?.first) {
                        ManipulationAction.LINE_LEFT -> {
                            editMode = EditMode.LINE_START
                            // The second element of the pair is the offset between the touch and
                            // the handle, kept so the handle does not jump when the drag starts.
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.LINE_RIGHT -> {
                            editMode = EditMode.LINE_END
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.LEFTTOP -> {
                            editMode = EditMode.RESIZING_LT
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.RIGHTTOP -> {
                            editMode = EditMode.RESIZING_RT
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.LEFTBOTTOM -> {
                            editMode = EditMode.RESIZING_LB
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.RIGHTBOTTOM -> {
                            editMode = EditMode.RESIZING_RB
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.LEFT -> {
                            editMode = EditMode.RESIZING_L
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.TOP -> {
                            editMode = EditMode.RESIZING_T
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.RIGHT -> {
                            editMode = EditMode.RESIZING_R
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.BOTTOM -> {
                            editMode = EditMode.RESIZING_B
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        else -> {
                            dropHereHelper.isPaused = false
                        }
                    }
                    return
                }
            } else {
                val r = if (secondaryPdfView != null) {
                    secondaryPdfView?.getTouchedClosedPoint(PointF(pt.x, pt.y))
                } else null
                // No point was hit: leave the sampler running so the touch draws normally.
                if (r?.action == ManipulationAction.NONE) {
                    return
                }
                // A null result, with no secondaryPdfView, matches neither check and changes
                // nothing.
                if (r?.action == ManipulationAction.LINE_CONTROL) {
                    editMode = EditMode.LINE_CONTROL
                    dragOffset = r!!.offset
                    // Records which point of the shape is dragged; only meaningful while editMode
                    // is LINE_CONTROL.
                    activeIndex = r.pointIndex
                    secondaryPdfView?.manipulationBegin()
                    dropHereHelper.isPaused = true
                }
            }
        }
    }

    /**
     * Tells later pointer moves which handle or point is being dragged after a pointer-down.
     */
    enum class EditMode {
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

    companion object

}
