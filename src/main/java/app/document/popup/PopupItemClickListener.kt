/*
 * Routes a tap on one item of a document grid popup. Index 0 sends the popup's item key to the
 * primary action, and any other index sends it to the secondary action. The popup is dismissed
 * first in both cases.
 */
package app.document.popup

import android.view.View
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFileItemPopupLayout

class PopupItemClickListener(
    private val popupLayout: DocumentGridFileItemPopupLayout,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                val key = popupLayout.itemKey
                // With no item key nothing happens, not even dismissal, so the popup stays open.
                if (key != null) {
                    popupLayout.dismiss(null)
                    popupLayout.popupListener?.onPrimaryItemAction(key)
                }
            }
            else -> {
                val key = popupLayout.itemKey
                if (key != null) {
                    popupLayout.dismiss(null)
                    popupLayout.popupListener?.onSecondaryItemAction(key)
                }
            }
        }
    }
}
