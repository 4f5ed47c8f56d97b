/*
 * Wraps the side menu's dimmed background, the child with id id_sidemenu_dimmedbg, and passes
 * alpha and touch-listener changes to it. Each method looks the child up again and acts only if it
 * is a DimmedBgView. The listener is also kept in a field, so one set before inflation finishes is
 * still applied in onFinishInflate.
 */
package com.belvirix.flexcilnote.writingView.belradex

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.belvirix.flexcilnote.edu.R

class SideMenuLayerLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private var dimmedTouchListener: DimmedBgView.DimmedTouchListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        var dimmedBG: DimmedBgView? = null
        val view = findViewById<View>(R.id.id_sidemenu_dimmedbg)
        if (view is DimmedBgView) {
            dimmedBG = view
        }
        dimmedBG?.setDimmedTouchListener(dimmedTouchListener)
    }

    /**
     * Setting the alpha and then invalidating redraws the dim at the new strength; nothing happens
     * if the child is missing or of another type.
     */
    fun setDimmedBgAlpha(alpha: Float) {
        var dimmedBG: DimmedBgView? = null
        val view = findViewById<View>(R.id.id_sidemenu_dimmedbg)
        if (view is DimmedBgView) {
            dimmedBG = view
        }
        dimmedBG?.alpha = alpha
        dimmedBG?.invalidate()
    }

    /**
     * The field is written before the lookup, so a listener set while the child is absent is
     * applied when onFinishInflate runs.
     */
    fun setDimmedTouchListener(listener: DimmedBgView.DimmedTouchListener?) {
        dimmedTouchListener = listener

        var dimmedBG: DimmedBgView? = null
        val view = findViewById<View>(R.id.id_sidemenu_dimmedbg)
        if (view is DimmedBgView) {
            dimmedBG = view
        }
        dimmedBG?.setDimmedTouchListener(dimmedTouchListener)
    }
}
