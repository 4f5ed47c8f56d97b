/*
 * A frame holding the product RecyclerView. Its adapter is built lazily by ProductListFactory,
 * with this layout as the adapter's action listener. Inflation creates the divider decoration,
 * turns off overscroll and attaches the adapter. setRecyclerViewShape must run after inflation,
 * because its two-column branch reads the lateinit itemDecoration and would throw before it is
 * set.
 */
package com.belvirix.flexcilnote.store.layout

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.purchase.store.DividerDecoration
import app.purchase.store.ProductDetailsItem
import com.belvirix.flexcilnote.edu.R
import app.control.ViewMetrics
import app.store.product.ProductListAdapter
import app.store.product.PurchaseClickAction
import app.store.product.TemplateLoadAction
import store.purchase.ProductListFactory
import purchase.ProductListListener

@SuppressLint("ViewConstructor", "NotifyDataSetChanged")
class StoreProductListLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), ProductListAdapter.ProductActionListener {

    val adapter = lazy(ProductListFactory(this))

    private val storeProductListAdapter: ProductListAdapter
        get() = adapter.value

    var recyclerView: RecyclerView? = null
    lateinit var itemDecoration: DividerDecoration

    override fun onFinishInflate() {
        super.onFinishInflate()

        itemDecoration = DividerDecoration(context)

        recyclerView = this.findViewById(R.id.rv_product_details)
        recyclerView?.let {
            it.overScrollMode = View.OVER_SCROLL_NEVER
            it.adapter = storeProductListAdapter
        }
    }

    fun setProductListListener(listener: ProductListListener) {

    }

    /**
     * Each call installs a new GridLayoutManager with one or two columns.
     */
    fun setRecyclerViewShape(force: Boolean) {
        val layoutManager: RecyclerView.LayoutManager
        // Two columns are used only on a non-compact, landscape layout with force false, so force
        // true always gives one column. Example: a wide landscape screen called with false gets
        // two columns and the divider, while the same call in portrait gets one column.
        val columnCount = if (!ViewMetrics.isCompactLayout() && ViewMetrics.isLandscape() && !force) {
            // Removes the divider before adding it, so repeated two-column calls keep only one.
            recyclerView?.removeItemDecoration(itemDecoration)
            recyclerView?.addItemDecoration(itemDecoration)
            2
        } else {

            // One column removes every decoration on the list, including any not added here, by
            // taking index 0 until none are left.
            while ((recyclerView?.itemDecorationCount ?: 0) > 0) {
                recyclerView?.removeItemDecorationAt(0)
            }
            1
        }
        recyclerView?.run {
            layoutManager = GridLayoutManager(this@StoreProductListLayout.context, columnCount)
            this.layoutManager = layoutManager
        }
    }

    override fun onTemplateLoadRequested(
        onFinish: TemplateLoadAction,
    ) {
    }

    override fun onProductClick(item: ProductDetailsItem) {
    }

    override fun onPurchaseRequested(
        category: String,
        contentId: String,
        contentTitle: String,
        onComplete: () -> Unit,
    ) {
    }
}
