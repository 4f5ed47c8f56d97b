/*
 * Forwards a tap to the menu's menuListener. Position 0 calls onFirstOptionClick and any other
 * value calls onSeventhOptionClick; if no listener is set, the tap does nothing.
 */
package app.callback

import android.view.View
import com.belvirix.flexcilnote.filemanager.FabMenuLayout

class FabFirstOptionListener(private val menu: FabMenuLayout, private val position: Int) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        when (position) {
            0 -> {
                menu.menuListener?.onFirstOptionClick()
            }
            else -> {
                menu.menuListener?.onSeventhOptionClick()
            }
        }
    }
}
