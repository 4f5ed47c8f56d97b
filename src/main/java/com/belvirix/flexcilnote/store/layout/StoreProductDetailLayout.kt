/*
 * On inflation it looks up its title, description, size, count, loading and purchase-button
 * children. It then stops unless the background pager slot holds a ViewPager2, and only then does
 * it look up the pager indicator, price and new-icon views.
 */
package com.belvirix.flexcilnote.store.layout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.viewpager2.widget.ViewPager2
import com.belvirix.flexcilnote.edu.R
import com.google.android.material.tabs.TabLayout
import purchase.ProductDetailListener

class StoreProductDetailLayout : LinearLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()

        this.findViewById<TextView>(R.id.tv_prod_detail_title)
        this.findViewById<TextView>(R.id.tv_prod_detail_desc)
        this.findViewById<TextView>(R.id.tv_download_size)
        this.findViewById<TextView>(R.id.tv_content_count)
        this.findViewById<LinearLayout>(R.id.ll_sticker_count)
        this.findViewById<RelativeLayout>(R.id.id_prod_detail_viewholder_content_loading)
        this.findViewById<CardView>(R.id.btn_prod_detail_purchase_product)
        // A missing view also ends the method here, since null is not a ViewPager2, so the later
        // lookups only run when the pager is present.
        if (this.findViewById<View>(R.id.id_prod_detail_bg_pager) !is ViewPager2) return
        val id = R.id.id_prod_detail_bg_pager_indicator
        this.findViewById<TabLayout>(id)

        val id2 = R.id.tv_product_detail_price
        this.findViewById<TextView>(id2)
        val id3 = R.id.iv_prod_detail_new_icon
        this.findViewById<ImageView>(id3)
    }

    fun setProductDetailListener(listener: ProductDetailListener) {
    }
}
