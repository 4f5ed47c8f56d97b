/*
 * Handles a sticky note popup click: action 0 cancels the edit through the optional listener, and
 * any other value commits the text.
 */
package ui.stickynote

import android.view.View
import com.belvirix.flexcilnote.ui.movablepopup.stickynote.StickynotePropertyPopupLayout

class StickynoteClickListener(
    private val layout: StickynotePropertyPopupLayout,
    private val actionType: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionType) {
            0 -> {
                layout.actionListener?.onEditCancelled()
            }
            else -> {
                layout.commitText()
            }
        }
    }
}
