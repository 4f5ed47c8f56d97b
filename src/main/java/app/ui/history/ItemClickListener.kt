/*
 * Click handler bound to one adapter row; kind picks which adapter owner is cast to and which
 * listener callback receives the captured position.
 */
package app.ui.history

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementAdapter

class ItemClickListener(
    val owner: RecyclerView.Adapter<*>,
    val position: Int,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Kind 0 expects a SearchHistoryAdapter and any other kind a PentoolbarManagementAdapter;
        // a mismatch throws ClassCastException, and a null listener makes the click do nothing.
        when (kind) {
            0 -> {
                val adapter: SearchHistoryAdapter = owner as SearchHistoryAdapter
                if (adapter.listener != null) {
                    adapter.listener!!.onSelect(position)
                }
            }

            else -> {
                val tooltipViewItemAdapter: PentoolbarManagementAdapter =
                    owner as PentoolbarManagementAdapter
                if (tooltipViewItemAdapter.listener != null) {
                    tooltipViewItemAdapter.listener!!.onPenSelected(position)
                }
            }
        }
    }
}
