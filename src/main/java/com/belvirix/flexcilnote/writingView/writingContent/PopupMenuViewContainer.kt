/*
 * Hosts three popup menus (no-selection, PDF text and selected object) as children of one
 * FrameLayout, inflated together on first use. Each inflated layout gets an anonymous listener
 * that forwards every callback to the matching outer listener field. The field is read at call
 * time, so listeners can be set or replaced before or after inflation, and calls are dropped while
 * a field is null. The getters trigger inflation, so callers never see a menu before inflateMenus
 * has run.
 */
package com.belvirix.flexcilnote.writingView.writingContent

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupNoneSelectionMenuContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuContainerLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout.ChangeListener as ColorChangeListener
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomShapeColorChangeLayout.ShapeEditingListener as ShapeColorChangeListener
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupPdfTextMenuContainerLayout
import app.drawing.model.AnnotationType
import app.popup.NoneSelectionMenuListener
import app.popup.ObjectMenuListener
import app.popup.PopupActionListener

class PopupMenuViewContainer(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    /**
     * Set after the first inflateMenus call and never reset. Later calls return immediately, so
     * each layout is added only once.
     */
    var isInflated = false
        private set
    /**
     * Null until inflation, and stays null if the inflated root is not the expected class.
     */
    internal var noneSelMenuLayout: PopupNoneSelectionMenuContainerLayout? = null
    internal var objectMenuLayout: PopupObjectMenuContainerLayout? = null
    internal var pdfTextMenuLayout: PopupPdfTextMenuContainerLayout? = null

    /**
     * The order of addView sets stacking: children added later draw above earlier ones by default,
     * so the object menu ends up on top.
     */
    fun inflateMenus() {
        if (isInflated) {
            return
        }


        (LayoutInflater.from(getContext()).inflate(R.layout.popupmenu_nonsel_layout, this, false)
                as? PopupNoneSelectionMenuContainerLayout)?.also { layout: PopupNoneSelectionMenuContainerLayout ->
                addView(layout)
                noneSelMenuLayout = layout
                layout.setActionListener(object :
                        NoneSelectionMenuListener {
                    //NoneSelection
                    override fun onSelectionMenuOpened() { noneSelListener?.onSelectionMenuOpened() }
                    override fun onSelectionDialogRequested() { noneSelListener?.onSelectionDialogRequested() }
                    override fun performPdfAction1() { noneSelListener?.performPdfAction1() }
                    override fun performPdfAction2() { noneSelListener?.performPdfAction2() }
                    override fun performPdfAction3() { noneSelListener?.performPdfAction3() }
                    override fun performPdfButtonAction(btnPressed: ImageButton) { noneSelListener?.performPdfButtonAction(btnPressed) }

                })

            }
        (LayoutInflater.from(getContext()).inflate(R.layout.popupmenu_pdftext_layout, this, false)
                as? PopupPdfTextMenuContainerLayout)?.also { layout: PopupPdfTextMenuContainerLayout ->
            addView(layout)
            pdfTextMenuLayout = layout
            layout.setActionListener(object :
                        PopupActionListener {
                override fun addOutline() { pdfTextListener?.addOutline() }
                override fun addBookmark() { pdfTextListener?.addBookmark() }
                override fun addHighlight(color: Int) { pdfTextListener?.addHighlight(color) }
                override fun addMasking(colorId: Int) { pdfTextListener?.addMasking(colorId) }
                override fun isCopyrighted():Boolean { return pdfTextListener?.isCopyrighted()  ?: true }
                override fun sendToActivity() { pdfTextListener?.sendToActivity() }
                override fun applyHighlight(alpha: Float, color: Int, tag: Int) { pdfTextListener?.applyHighlight(alpha, color, tag) }
                override fun shareText() { pdfTextListener?.shareText() }
                override fun copyText() { pdfTextListener?.copyText() }

            })

        }
        (LayoutInflater.from(getContext()).inflate(R.layout.popupmenu_object_layout, this, false)
                as? PopupObjectMenuContainerLayout)?.also { layout: PopupObjectMenuContainerLayout ->
            addView(layout)
            objectMenuLayout = layout
            layout.setActionListener(object :
                        ObjectMenuListener {
                //Selection Object
                override fun deleteSelection() { objectListener?.deleteSelection() }
                override fun onCopyClicked() { objectListener?.onCopyClicked() }
                override fun copyAndDelete() { objectListener?.copyAndDelete() }
                override fun showPopupMenu(rc: Rect, color: Int, hasFill: Boolean, hasErase: Boolean, colorListener: ColorChangeListener?) { objectListener?.showPopupMenu(rc, color, hasFill, hasErase, colorListener) }
                // Wraps the caller's callback in a new lambda that passes the Boolean through
                // unchanged.
                override fun requestTypeChange(onChangeType: (Boolean) -> Unit) { objectListener?.requestTypeChange { onChangeType(it) } }
                override fun onCut() { objectListener?.onCut() }
                override fun onStrokeWidthChanged(width: Int) { objectListener?.onStrokeWidthChanged(width) }
                override fun onStyleApplied() { objectListener?.onStyleApplied() }
                override fun onResetTransform() { objectListener?.onResetTransform() }
                override fun onBringToFront() { objectListener?.onBringToFront() }
                override fun onDragEvent(dragEventType: Int, pt: PointF) { objectListener?.onDragEvent(dragEventType, pt) }
                override fun onSendToBack() { objectListener?.onSendToBack() }
                override fun onShapeTypeChanged(type: AnnotationType) { objectListener?.onShapeTypeChanged(type) }
                override fun onSendBackward() { objectListener?.onSendBackward() }
                override fun onColorChanged(color: Int, linestyle:Int?) { objectListener?.onColorChanged(color, linestyle)  }
                override fun showShapeMenu(rc:Rect, i:Int, width:Int, isLineOrDot:Boolean, lineStyle:Int, isFilling:Boolean, isMoveable:Boolean, isGeometric:Boolean,  colorListener: ShapeColorChangeListener?) { objectListener?.showShapeMenu(rc, i, width, isLineOrDot, lineStyle, isFilling, isMoveable, isGeometric, colorListener) }
                override fun onOrderClicked(button: View?) { objectListener?.onOrderClicked(button) }
            })



        }

        // Set even when some casts failed, so the getters may return null for those menus.
        isInflated = true
    }



    /**
     * Inflates all three menus on first call, then returns this one, which is null only if its
     * layout's root was of another class.
     */
    fun getNoneSelMenuLayout(): PopupNoneSelectionMenuContainerLayout? {
        inflateMenus()
        return noneSelMenuLayout
    }

    fun getObjectMenuLayout(): PopupObjectMenuContainerLayout? {
        inflateMenus()
        return objectMenuLayout
    }

    fun getPdfTextMenuLayout(): PopupPdfTextMenuContainerLayout? {
        inflateMenus()
        return pdfTextMenuLayout
    }


    /**
     * Targets of the forwarding listeners; null means callbacks from that menu are ignored.
     */
    private var noneSelListener: NoneSelectionMenuListener? = null
    private var objectListener: ObjectMenuListener? = null
    private var pdfTextListener: PopupActionListener? = null

    /**
     * May be called before the menus exist, because the forwarding listener reads this field on
     * each call.
     */
    fun setNoneSelMenuListener(listener: NoneSelectionMenuListener?) {
        this.noneSelListener= listener
    }

    fun setObjectMenuListener(listener: ObjectMenuListener?) {
        this.objectListener= listener
    }

    fun setPdfTextMenuListener(listener: PopupActionListener?) {
        this.pdfTextListener= listener
    }
}
