package app.store.product

import android.content.Context
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.purchase.store.ProductDetailsItem
import com.belvirix.flexcilnote.edu.R
import com.google.android.material.card.MaterialCardView

/**
 * Called by the store host once the purchase of [item] went through: the cell's button takes the
 * same disabled "added" look that ProductListAdapter gives an owned product.
 */
class PurchaseClickAction(
    val context: Context,
    val titleView: TextView,
    val cardView: CardView,
    val adapter: ProductListAdapter,
    val item: ProductDetailsItem
) : () -> Unit {
    override fun invoke() {
        val disabled = context.resources.getColor(R.color.color_store_purchase_btn_disable, null)
        // The button's label (the price text) sits inside the button card.
        cardView.findViewById<TextView>(R.id.tv_product_price)?.let {
            it.text = context.getText(R.string.belvirix_premium_added_template)
            it.setTextColor(disabled)
        }
        cardView.isEnabled = false
        cardView.setCardBackgroundColor(context.resources.getColor(R.color.colorTransparent, null))
        (cardView as? MaterialCardView)?.strokeColor = disabled
    }
}
