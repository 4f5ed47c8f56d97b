/*
 * A LinearLayout for a partner brand's product detail that, once inflated, looks up its title and
 * description texts, a loading container, a background pager, a tab indicator and a new-item icon
 * by id, holding each only in a local value.
 */
package com.belvirix.flexcilnote.store.layout.partner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.belvirix.flexcilnote.edu.R
import com.google.android.material.tabs.TabLayout

class GarriVoBrandDetailLayout
    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : LinearLayout(context, attrs) {
        override fun onFinishInflate() {
            super.onFinishInflate()

            val titleTv = findViewById<TextView>(R.id.tv_partner_store_brand_prod_detail_title)
            val descriptionTv = findViewById<TextView>(R.id.tv_partner_store_brand_prod_detail_desc)
            val contentPager = findViewById<RelativeLayout>(R.id.id_partner_store_brand_prod_detail_viewholder_content_loading)
            val bgPager = findViewById<View>(R.id.id_partner_store_brand_prod_detail_bg_pager)
            // If the background pager view is missing or is not a ViewPager2, the method returns
            // here and the indicator and icon are never looked up.
            if (bgPager !is ViewPager2) return

            val indicator = findViewById<TabLayout>(R.id.id_partner_store_brand_prod_detail_bg_pager_indicator)
            val newTv = findViewById<ImageView>(R.id.iv_partner_store_brand_prod_detail_new_icon)
        }
    }
