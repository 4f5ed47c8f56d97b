/*
 * Routes popup clicks by actionType. Action 0 forwards a menu-action click to the text selection
 * layout's listener. Action 1 makes the clicked preview's pen current in PenManager, then reports
 * it to the page's listener according to its category. Any other actionType does nothing.
 */
package app.popup

import android.view.View
import app.drawing.model.AnnotationType
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupTextSelectionMenuLayout
import writing.pen.PenManager

/**
 * actionType selects both the behaviour and the payload type: 0 needs a
 * PopupTextSelectionMenuLayout, 1 a PenToolPageLayout; a mismatched payload throws
 * ClassCastException.
 */
class PopupMultiClickListener(private val actionType: Int, private val payload: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionType) {
            0 -> {
                val layout = payload as PopupTextSelectionMenuLayout
                layout.actionListener?.onMenuActionClick()
            }
            1 -> {
                val pageLayout = payload as PenToolPageLayout
                // A click from a view that is not a preview returns before any pen is applied.
                val previewView = v as? PenToolPreviewView ?: return
                val selectedIndex = previewView.pentoolIndex

                val type = previewView.type
                val dashType = previewView.dashType
                val lineWidth = previewView.penStrokeWidth
                val color = previewView.penStrokeColor

                // The pen is applied first; the listener is notified afterwards.
                PenManager.applyPenIndex(selectedIndex, false)

                // Only ball pens report width (already in pixels) and dash type; masking and
                // highlighter report color alone.
                when (type) {
                    AnnotationType.annotationBallPen -> pageLayout.actionListener?.onUnderlineSelected(lineWidth, color, dashType)
                    AnnotationType.annotationMasking -> pageLayout.actionListener?.onMaskingColorSelected(color)
                    else -> pageLayout.actionListener?.onHighlightColorSelected(color)
                }
            }
        }
    }
}
