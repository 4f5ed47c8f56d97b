/*
 * Turns a tap on a product card into a purchase request to the list adapter's listener. It passes
 * the product's category, content id and title, plus a PurchaseClickAction built from the same
 * views. Nothing happens when no listener is set.
 */
package app.store.product

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.purchase.store.ProductDetailsItem

class ItemPurchaseClickListener(
    val context: Context,
    val titleView: TextView,
    val cardView: CardView,
    val adapter: ProductListAdapter,
    val item: ProductDetailsItem
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Only a String in the first title slot is used; a resource-id title yields an empty
        // string here.
        val title = if (item.prodTitle[0] is String) {
            item.prodTitle[0].toString()
        } else {
            ""
        }

        adapter.listener?.onPurchaseRequested(
            item.prodCategory,
            item.contentId,
            title,
            PurchaseClickAction(context, titleView, cardView, adapter, item)
        )
    }
}
