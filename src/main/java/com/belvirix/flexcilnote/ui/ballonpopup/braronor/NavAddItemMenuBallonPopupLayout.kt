/*
 * Popup menu view that forwards taps on its add-folder and add-note buttons to listener.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.braronor

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import app.popup3.AudioOptionsView
import listeners.AddItemListener
import com.belvirix.flexcilnote.edu.R

class NavAddItemMenuBallonPopupLayout(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs), AudioOptionsView {
    var listener: AddItemListener? = null

    override fun onPopupClosed() {
        // no-op
    }

    /**
     * Handlers are attached here because child views exist only once inflation finishes; a missing
     * or non-Button view is skipped, and taps do nothing while listener is null.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        (findViewById<View>(R.id.id_nav_addfolder) as? Button)?.setOnClickListener {
            listener?.onCreateFolder()
        }

        (findViewById<View>(R.id.id_nav_addnote) as? Button)?.setOnClickListener {
            listener?.onCreateNote()
        }
    }
}
