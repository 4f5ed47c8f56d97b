package com.belvirix.flexcilnote.writingView.toolbar.pentool

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton

class DraggableToobarImageButton(context: Context, attrs: AttributeSet?) : AppCompatImageButton(context, attrs) {
    var longPressed = false

    var longPressTouchListener: View.OnTouchListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        // function when long pressed
        setOnLongClickListener {
            // Returning true consumes the long click, so no regular click fires after it.
            longPressed = true
            true
        }
    }

    /**
     * After a long press every event goes to the listener, and the flag clears on ACTION_UP or
     * ACTION_CANCEL.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if(longPressed && event != null) {
            longPressTouchListener?.onTouch(this, event)

            // check touch released
            if(event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                longPressed = false
            }
        }
        // The base handler still runs, so pressed state and the long-click detection keep working.
        return super.onTouchEvent(event)
    }

    fun setOnLongPressedTouchListener(listener: View.OnTouchListener?) {
        longPressTouchListener = listener
    }
}
