/*
 * Forwards a tap to the menu's menuListener. Position 0 calls onSixthOptionClick and any other
 * value calls onEighthOptionClick; if no listener is set, the tap does nothing.
 */
package app.callback

import android.view.View
import com.belvirix.flexcilnote.filemanager.FabMenuLayout

class FabThirdOptionListener(private val menu: FabMenuLayout, private val position: Int) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        when (position) {
            0 -> {
                menu.menuListener?.onSixthOptionClick()
            }
            else -> {
                menu.menuListener?.onEighthOptionClick()
            }
        }
    }
}
