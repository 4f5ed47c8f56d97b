package v1

import android.view.View
import app.callbacks2.BelvirixListAdapter
import app.pdf.settings.PromotionState

/**
 * Click listener of the template list's premium alert, chosen by [kind]: 2 is the alert's close
 * button, which records the alert as closed in [state] and hides it.
 */
class PromotionClickListener(
    private val holder: BelvirixListAdapter.PageListHolder,
    private val kind: Int,
    private val state: PromotionState,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            2 -> {
                state.closeNoteEditPopup()
                holder.alertLayout?.visibility = View.GONE
            }
        }
    }
}
