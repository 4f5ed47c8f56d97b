/*
 * A ConstraintLayout popup container that can be scrolled vertically to a position given by its
 * caller; closing the popup does nothing.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.viewsettings

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.popup3.AudioOptionsView

class WritingviewSettingContainerLayout(context: Context, attrs: AttributeSet?)
    : ConstraintLayout(context, attrs), AudioOptionsView {

    fun setScrollToParentScrollPosition(newY: Int) {
        // x is always passed as 0, so any horizontal scroll is reset while y moves to newY.
        scrollTo(0, newY)
    }

    override fun onPopupClosed() {
    }


}
