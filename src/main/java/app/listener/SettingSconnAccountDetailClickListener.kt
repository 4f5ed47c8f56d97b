/*
 * Handles the account detail buttons: index 0 hides the slide-up panel through its controller, if
 * one is set, and any other index does nothing.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDetailLayout

class SettingSconnAccountDetailClickListener(
    private val detailLayout: SettingSconnAccountDetailLayout,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                detailLayout.slideActionController?.hide(true)
            }
            else -> {
                // Nothing to do for this button
            }
        }
    }
}
