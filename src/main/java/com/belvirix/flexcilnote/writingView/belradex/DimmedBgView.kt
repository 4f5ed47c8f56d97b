/*
 * A view that swallows touches while its listener asks it to, so they do not reach views beneath
 * it. With no listener, or when the listener returns false, onTouchEvent returns false and the
 * event passes on.
 */
package com.belvirix.flexcilnote.writingView.belradex

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class DimmedBgView(context: Context, attrs: AttributeSet?) : View(
    context, attrs
) {

    interface DimmedTouchListener {
        fun shouldConsumeTouch(): Boolean
    }

    var touchListener: DimmedTouchListener? = null

    // The touch is consumed only when the listener asks for it.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (this.touchListener != null && this.touchListener!!.shouldConsumeTouch()) {
            return true
        }
        return false
    }

    /**
     * Does the same as assigning touchListener. Passing null makes every later touch pass through.
     */
    fun setDimmedTouchListener(listener: DimmedTouchListener?) {
        this.touchListener = listener
    }

}
