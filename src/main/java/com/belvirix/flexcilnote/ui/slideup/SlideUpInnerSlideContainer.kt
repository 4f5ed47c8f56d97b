/*
 * Swaps its SlideUpContainerLayout child: setting a layout removes the one set before and adds the
 * new one, while a null argument leaves everything as it is.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class SlideUpInnerSlideContainer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    @JvmField
    var innerLayout: SlideUpContainerLayout? = null
    fun setInnerSlideUpContainerLayout(layout: SlideUpContainerLayout?) {
        if(layout == null)
            return

        val primeLayout = this.innerLayout
        if(primeLayout != null) {
            this.removeView(primeLayout)
        }
        this.innerLayout = layout
        addView(layout)
    }
}
