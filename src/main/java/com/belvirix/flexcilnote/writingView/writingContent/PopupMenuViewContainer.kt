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
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuLayout.ColorPanel.ColorChangeListener
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuLayout.ShapePanel.ShapeColorChangeListener
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupPdfTextMenuContainerLayout
import app.drawing.model.AnnotationType
import app.popup.NoneSelectionMenuListener
import app.popup.ObjectMenuListener
import app.popup.PopupActionListener

/**
 * Hosts three lazily inflated popup menus: no selection, PDF text and selected object. It forwards
 * their callbacks to listeners that can be replaced at any time.
 */
class PopupMenuViewContainer(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    /**
     * Guards against adding the menu views twice, since every getter calls inflateMenus.
     */
    private var isInflated = false
    private var noneSelMenuLayout: PopupNoneSelectionMenuContainerLayout? = null
    private var objectMenuLayout: PopupObjectMenuContainerLayout? = null
    private var pdfTextMenuLayout: PopupPdfTextMenuContainerLayout? = null

    fun inflateMenus() {
        if (isInflated) {
            return
        }


        (LayoutInflater.from(getContext()).inflate(R.layout.popupmenu_nonsel_layout, this, false)
                as? PopupNoneSelectionMenuContainerLayout)?.also { layout: PopupNoneSelectionMenuContainerLayout ->
                addView(layout)
                noneSelMenuLayout = layout
                // The proxy reads noneSelListener on each call, so a listener set after inflation
                // still receives events. A null listener drops them.
                layout.setActionListener(object :
                        NoneSelectionMenuListener {
                    //NoneSelection
                    override fun a() { noneSelListener?.a() }
                    override fun b() { noneSelListener?.b() }
                    override fun c() { noneSelListener?.c() }
                    override fun d() { noneSelListener?.d() }
                    override fun e() { noneSelListener?.e() }
                    override fun f(btnPressed: ImageButton?) { noneSelListener?.f(btnPressed) }

                })

            }
        (LayoutInflater.from(getContext()).inflate(R.layout.popupmenu_pdftext_layout, this, false)
                as? PopupPdfTextMenuContainerLayout)?.also { layout: PopupPdfTextMenuContainerLayout ->
            addView(layout)
            pdfTextMenuLayout = layout
            layout.setActionListener(object :
                        PopupActionListener {
                override fun a() { pdfTextListener?.a() }
                override fun b() { pdfTextListener?.b() }
                override fun c(i: Int) { pdfTextListener?.c(i) }
                override fun d(i: Int) { pdfTextListener?.d(i) }
                // With no listener attached, this returns true.
                override fun e():Boolean { return pdfTextListener?.e()  ?: true }
                override fun f() { pdfTextListener?.f() }
                override fun g(i: Float, i2: Int, i3: Int) { pdfTextListener?.g(i, i2, i3) }
                override fun h() { pdfTextListener?.h() }
                override fun i() { pdfTextListener?.i() }

            })

        }
        (LayoutInflater.from(getContext()).inflate(R.layout.popupmenu_object_layout, this, false)
                as? PopupObjectMenuContainerLayout)?.also { layout: PopupObjectMenuContainerLayout ->
            addView(layout)
            objectMenuLayout = layout
            layout.setActionListener(object :
                        ObjectMenuListener {
                //Selection Object
                override fun a() { objectListener?.a() }
                override fun b() { objectListener?.b() }
                override fun c(rc: Rect, i: Int, b: Boolean, b2: Boolean, colorListener: ColorChangeListener?) { objectListener?.c(rc, i, b, b2, colorListener) }
                // The callback is wrapped, not passed through, so the caller's lambda stays bound
                // even if the listener is replaced later.
                override fun d(onChangeType: (Boolean) -> Unit) { objectListener?.d { onChangeType(it) } }
                override fun e() { objectListener?.e() }
                override fun f(i: Int) { objectListener?.f(i) }
                override fun g() { objectListener?.g() }
                override fun h() { objectListener?.h() }
                override fun i() { objectListener?.i() }
                override fun j(i: Int, pt: PointF) { objectListener?.j(i, pt) }
                override fun k() { objectListener?.k() }
                override fun l(type: AnnotationType) { objectListener?.l(type) }
                override fun m() { objectListener?.m() }
                override fun n(i: Int, linestyle:Int?) { objectListener?.n(i, linestyle)  }
                override fun o(rc:Rect, i:Int, width:Int, isLineOrDot:Boolean, lineStyle:Int, isFilling:Boolean, isMoveable:Boolean, isGeometric:Boolean,  colorListener: ShapeColorChangeListener?) { objectListener?.o(rc, i, width, isLineOrDot, lineStyle, isFilling, isMoveable, isGeometric, colorListener) }
                override fun p(button: View?) { objectListener?.p(button) }
            })



        }

        // Set even when a layout fails the cast. That menu then stays null and is never retried.
        isInflated = true
    }



    /**
     * Returns null if the inflated root is not the expected class.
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
     * Declared after the proxies but read only when events fire, so the order of declarations has
     * no effect.
     */
    private var noneSelListener: NoneSelectionMenuListener? = null
    private var objectListener: ObjectMenuListener? = null
    private var pdfTextListener: PopupActionListener? = null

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
