/*
 * Forwards a row's download-button tap to the trash list's listener as an ITEM action.
 */
package app.store.product

import android.view.View

class ItemClickListener(val adapter: TrashListPopup, val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.listener?.onAction(TrashListPopup.TrashAction.ITEM, position)
    }
}
