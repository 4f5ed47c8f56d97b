/*
 * A FrameLayout subtype whose touch handling defers entirely to FrameLayout, so touches behave
 * exactly as in the base class.
 */
package com.belvirix.flexcilnote.ui.trial

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class TrialBannerFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return super.onTouchEvent(event)
    }
}
