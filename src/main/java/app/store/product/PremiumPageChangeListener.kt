/*
 * Keeps the premium product texts in step with the image pager. Each time a page is selected, the
 * title and description for that page index are rebound through
 * PremiumProductListAdapter.bindPriceText, and the Korea-only layout is hidden.
 */
package app.store.product

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2
import app.purchase.store.ProductDetailsItem
import billing.SharedListHolder

class PremiumPageChangeListener(
    val adapter: PremiumProductListAdapter,
    val context: Context,
    val item: ProductDetailsItem,
    val titleView: TextView,
    val descView: TextView,
    val isKorean: Boolean,
    val layout: LinearLayout,
    index: Int,
    pager: ViewPager2
) : ViewPager2.OnPageChangeCallback(){
    override fun onPageSelected(position: Int) {
        PremiumProductListAdapter.bindPriceText(context, item, position, titleView, descView)
        // 국가 체크
        if (item.prodCategory == "Premium" && isKorean) {
            val sharedList = SharedListHolder.list
        }
        // Runs on every selection, so once any page is selected the layout stays hidden; nothing
        // here shows it again.
        layout.isVisible = false
    }
}
