/*
 * A frame holding the premium product RecyclerView. The adapter is built lazily by
 * PremiumProductListFactory, which is handed this layout as its height provider. Inflation finds
 * the list, turns off overscroll and attaches the adapter, which forces the adapter to be created.
 */
package com.belvirix.flexcilnote.store.layout

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R
import app.store.product.PremiumProductListAdapter
import store.purchase.PremiumProductListFactory
import purchase.PremiumProductListListener

@SuppressLint("ViewConstructor", "NotifyDataSetChanged")
class StorePremiumProductListLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), PremiumProductListAdapter.ViewHeightProvider {

    val adapter = lazy(
        PremiumProductListFactory(this)
    )

    private val storePremiumProductListAdapter: PremiumProductListAdapter
        get() = adapter.value

    var recyclerView: RecyclerView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        this.recyclerView = this.findViewById(R.id.rv_premium_product_details)
        this.recyclerView?.let {
            it.overScrollMode = View.OVER_SCROLL_NEVER
            it.adapter = storePremiumProductListAdapter
        }
    }

    fun setPremiumProductListListener(listener: PremiumProductListListener) {
    }

    /**
     * Reports the list's current height, or 0 while no list has been found, as before inflation.
     */
    override fun getViewHeight(): Int {
        return recyclerView?.height ?: 0
    }
}
