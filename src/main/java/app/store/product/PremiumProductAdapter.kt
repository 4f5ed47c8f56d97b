/*
 * Shows premium products in a RecyclerView, one full card per item. Each card has an image pager,
 * a tab indicator, and title and description texts. onBindViewHolder picks the landscape or
 * portrait content block and hands it to bindProductContent. That method wires the pager adapter
 * and a PremiumPageChangeListener, which calls bindPriceText again on each page change so the
 * texts follow the shown page. Callers fill items and may set listener before binding.
 */
package app.store.product

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.click.ClickDispatcher
import app.control.ViewMetrics
import app.purchase.store.ProductDetailsItem
import com.belvirix.flexcilnote.edu.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * The suppression covers the whole-adapter refresh issued from the pager's reload callback.
 */
@SuppressLint("NotifyDataSetChanged")
class PremiumProductListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Filled directly by callers; nothing in this class notifies the RecyclerView when it changes.
     */
    val items = ArrayList<ProductDetailsItem>()
    /**
     * Queried once per bind; the height falls back to 0 when no provider is set.
     */
    var listener : ViewHeightProvider? = null
    /**
     * Holds the pager adapter of the most recently bound card, replaced on each bind.
     */
    var pagerAdapter : ProductImagePagerAdapter? = null
    /**
     * Points into whichever content block onBindViewHolder last made visible.
     */
    var loadingLayout : RelativeLayout? = null
    
    interface ViewHeightProvider {
        fun getViewHeight() : Int
    }

    companion object{
        /**
         * Sets both texts from the entries at the same index in prodDesc and prodTitle. If either
         * list is too short, it returns before touching any view. For example, index 2 with two
         * titles changes nothing.
         */
        fun bindPriceText(
            context: Context,item: ProductDetailsItem, index: Int, title: TextView, desc: TextView
        ){
            val descValue = item.prodDesc.getOrNull(index) ?: return
            val titleValue = item.prodTitle.getOrNull(index) ?: return
            // Each side is a string resource id or a String and is resolved on its own, so a mixed
            // pair sets both texts.
            if (descValue is Int && titleValue is Int) {
                val resTitle: Int = titleValue
                val resDesc: Int = descValue
                title.text = context.getString(resTitle)
                desc.text = context.getString(resDesc)
            } else {
                // Each side is resolved on its own; a value that is neither an Int nor a String
                // leaves that view's text unchanged.
                val strTitle = if (titleValue is Int) context.getString(titleValue) else titleValue as? String
                val strDesc = if (descValue is Int) context.getString(descValue) else descValue as? String
                if (strTitle != null) {
                    title.text = strTitle
                }

                if (strDesc != null) {
                    desc.text = strDesc
                }
            }
        }
    }
    
    /**
     * Returns early, leaving the block unbound, when the block is null, the pager view is not a
     * ViewPager2, or either text view is missing.
     */
    fun bindProductContent(contentView: ViewGroup?, context: Context, item: ProductDetailsItem) {
        if (contentView == null) return

        val viewPager = contentView.findViewById<View>(R.id.id_prod_bg_pager) as? ViewPager2 ?: return
        val indicator = contentView.findViewById<TabLayout>(R.id.id_prod_bg_pager_indicator)
        val textViewProdTitle = contentView.findViewById<TextView>(R.id.tv_prod_title) ?: return
        val textViewProdDesc = contentView.findViewById<TextView>(R.id.tv_prod_desc) ?: return
        val pagerContainer = contentView.findViewById<LinearLayout>(R.id.id_prod_bg_pager_container)
        val cardView = contentView.findViewById<CardView>(R.id.cardview_item_bg)

        // Removes padding and corner rounding so the pager fills the card edge to edge.
        pagerContainer?.setPadding(0,0,0,0)
        cardView.radius = 0f

        // 구매 가이드 링크
        val textViewProdGuide = contentView.findViewById<TextView?>(R.id.purchase_sc_guide_search_info_text)

        // 국가 체크
        val onlyKrLayout = contentView.findViewById<LinearLayout>(R.id.id_only_show_kr)

        // True only when the first configured locale's language is "ko"; passed to the page
        // listener as its isKorean flag.
        val plan = context.resources.configuration.locales.get(0).language.equals("ko")

        val viewHeight = listener?.getViewHeight()?:0

        textViewProdGuide?.setOnClickListener(ClickDispatcher(12, context))

        // The purchase button is hidden on every premium card.
        contentView.findViewById<CardView>(R.id.btn_purchase_product).visibility = View.GONE
        // Shows page 0's texts up front, since the page listener only rebinds when a page is
        // selected.
        bindPriceText(context, item, 0, textViewProdTitle, textViewProdDesc)
        pagerAdapter = ProductImagePagerAdapter(context, item.prodBackgroundList).apply {
            listener = object : ProductImagePagerAdapter.ReloadListener {
                override fun requestReload(position: Int) {
                    // Reads the field rather than the adapter being built, so it refreshes
                    // whatever adapter the field holds when the reload fires, regardless of
                    // position.
                    pagerAdapter?.notifyDataSetChanged()
                }
            }
        }
        viewPager.adapter = pagerAdapter

        val listener = PremiumPageChangeListener(this, context, item, textViewProdTitle, textViewProdDesc, plan, onlyKrLayout, viewHeight, viewPager)
        // Each bind registers another callback on this pager.
        viewPager.registerOnPageChangeCallback(listener)

        indicator?.let {
            // An empty configurator yields one blank tab per page, so the indicator works as page
            // dots.
            TabLayoutMediator(it, viewPager) { _, _ -> }.attach()
        }

        // Tabs are made non-clickable so the indicator follows swipes but cannot change the page.
        for (i in 0 until indicator.tabCount) {
            val tab: TabLayout.Tab? = indicator.getTabAt(i)
            tab?.view?.isClickable = false
        }
    }
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every row uses the same layout, whatever the view type.
        return PremiumLandscapeViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        val item = items[position]
        
        val premiumContentLayout = itemView.findViewById<View>(R.id.viewholder_premium_product_content) as? ViewGroup
        val premiumContentLandscapeLayout = itemView.findViewById<View>(R.id.viewholder_premium_product_content_land) as? ViewGroup

        // The landscape block is used only on a non-compact layout in landscape; every other case
        // gets the portrait block, and the unused block is hidden.
        if (!ViewMetrics.isCompactLayout() && ViewMetrics.isLandscape()) {
            premiumContentLayout?.visibility = View.GONE
            premiumContentLandscapeLayout?.visibility = View.VISIBLE
            loadingLayout = premiumContentLandscapeLayout?.findViewById<RelativeLayout>(R.id.id_viewholder_content_loading) as? RelativeLayout
            bindProductContent(premiumContentLandscapeLayout, itemView.context, item)
        } else {
            premiumContentLayout?.visibility = View.VISIBLE
            premiumContentLandscapeLayout?.visibility = View.GONE
            loadingLayout = premiumContentLayout?.findViewById<RelativeLayout>(R.id.id_viewholder_content_loading) as? RelativeLayout
            bindProductContent(premiumContentLayout, itemView.context, item)
        }
        
        if (items.isEmpty()) {
            loadingLayout?.isVisible = true
        }
    }

    inner class PremiumLandscapeViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder( LayoutInflater.from(parent.context)
        .inflate(R.layout.viewholder_premium_product_land, parent, false))

}
