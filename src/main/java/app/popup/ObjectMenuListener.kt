package app.popup

import android.graphics.PointF
import android.graphics.Rect
import android.view.View
import android.widget.PopupMenu
import app.drawing.model.AnnotationType
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomShapeColorChangeLayout

/**
 * Actions of the popup menu over selected objects. The editor implements the abstract members;
 * the menu's buttons and touch handler call the `on…` names, which forward to them.
 */
interface ObjectMenuListener {
    fun deleteSelection()
    /** Copies the selection to the clipboard. */
    fun onCopyClicked()
    /** Copies the selection to the clipboard, then deletes it (cut). */
    fun copyAndDelete()
    /** Starts editing the selected text box. */
    fun onCut()
    /** Opens the editor of the selected text box or sticky note. */
    fun onStyleApplied()
    /** Toggles the selection filter for objects of [type]. */
    fun onShapeTypeChanged(type: AnnotationType)
    fun onColorChanged(color: Int, pickerY: Int?)
    fun onStrokeWidthChanged(width: Int)
    /** Starts cropping the selected image. */
    fun onResetTransform()
    fun requestTypeChange(onChangeType: (Boolean) -> Unit)
    /** Drag of a menu handle: [dragEventType] is a MotionEvent action, [pt] the raw point. */
    fun onDragEvent(dragEventType: Int, pt: PointF)
    fun onBringToFront()
    fun onSendToBack()
    fun onSendBackward()
    fun showPopupMenu(rc: Rect, color: Int, hasFill: Boolean, hasErase: Boolean, listener: CustomColorChangeLayout.ChangeListener?)
    fun showShapeMenu(
        rc: Rect, initialFillColor: Int, initialPenColor: Int, showColorPicker: Boolean, initialLineColor: Int,
        showOpacitySlider: Boolean, showLineWidthSlider: Boolean, showLineTypeButtons: Boolean,
        listener: CustomShapeColorChangeLayout.ShapeEditingListener?
    )

    fun onInsertObject(type: AnnotationType) = onShapeTypeChanged(type)
    fun onCutClicked() = copyAndDelete()
    fun onDismiss() = deleteSelection()
    fun onInsertFromFile() = onCut()
    // Indices no button of the menu passes (insert listener 3, tool listener 2): copy and the
    // remaining ordering action.
    fun onInsertFromClipboard() = onCopyClicked()
    fun onToolbarAction() = onSendBackward()
    fun onStyleAction() = onStyleApplied()
    fun onStyleDefault() = onResetTransform()
    fun onTouchAction(action: Int, point: PointF) = onDragEvent(action, point)

    /** Offers the three ordering actions in a popup anchored to the order button. */
    fun onOrderClicked(button: View?) {
        val anchor = button ?: return
        val popup = PopupMenu(anchor.context, anchor)
        popup.menu.add(0, 0, 0, R.string.popupmenu_order_front)
        popup.menu.add(0, 1, 1, R.string.popupmenu_order_back)
        popup.menu.add(0, 2, 2, R.string.popupmenu_order_backward)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                0 -> onBringToFront()
                1 -> onSendToBack()
                else -> onSendBackward()
            }
            true
        }
        popup.show()
    }
}
