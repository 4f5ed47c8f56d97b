/*
 * Switches a drop-here guide between its inactive and active look by showing exactly one of two
 * child containers, which are looked up once inflation finishes.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupnote

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.belvirix.flexcilnote.edu.R

class DropHerePopupNoteGuideLayout(context: Context, attr: AttributeSet?) :
        FrameLayout(context, attr) {

    var deactivateContainer: ViewGroup? = null
    var activateContainer: ViewGroup? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Safe casts leave a missing container null, so setActivateUI just skips it.
        deactivateContainer =
                findViewById<View>(
                        R.id.id_deactivate_drophere_container
                ) as? ViewGroup
        activateContainer =
                findViewById<View>(R.id.id_activate_drophere_container) as? ViewGroup
    }

    fun setActivateUI(activate: Boolean) {
        // GONE rather than INVISIBLE, so the hidden container takes no layout space.
        deactivateContainer?.visibility = if (activate) View.GONE else View.VISIBLE
        activateContainer?.visibility = if (activate) View.VISIBLE else View.GONE
    }
}
