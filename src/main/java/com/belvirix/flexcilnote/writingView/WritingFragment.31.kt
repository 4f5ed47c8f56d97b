package com.belvirix.flexcilnote.writingView

import androidx.fragment.app.Fragment
import app.document.core.TextCallback
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import input.ToolSelector
import app.drawing3.StrokeRenderer
import textbox.DrawingTextBoxes
import app.ui.callbacks.ActionListener
import app.writing.listeners.ToolListener
import pdfview.PdfView
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import pdf.gesture.GestureListener

/**
 * Hosts the writing screen's input, tool and PDF callbacks by implementing every listener
 * interface itself, so each can be registered with this fragment directly.
 */
class WritingFragment : Fragment(),
    DrawingGestureHandler,
    ToolSelector.ToolSelectionListener,
    GestureConnectorView.MovableHitTester,
    GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.LongpressHitTester,
    pdf.gesture.GestureListener,
    DrawingTextBoxes.EditorCallbacks,
    ActionListener,
    ModeChangeListener,
    PdfView.PDFViewListener,
    StrokeRenderer,
    ToolListener {

    /**
     * Edit-mode states for a selected object. The LT, LB, RT and RB resize modes work from corners
     * and the L, T, R and B modes from single edges. LINE_START, LINE_END and LINE_CONTROL only
     * apply to line objects.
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
        LINE_CONTROL
    }

    /**
     * Both item callbacks react the same way, rebuilding the toolbar layout without the true flag.
     */
    inner class ItemChangeListener: TextCallback {
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }

    /**
     * Inner so the callback can reach the fragment's split-popup layout.
     */
    inner class PdfViewListener: AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }
}
