/*
 * Each invoke builds a new ProductListAdapter and sets its listener to the layout passed in, so
 * every adapter shares that one layout.
 */
package store.purchase

import app.store.product.ProductListAdapter
import com.belvirix.flexcilnote.store.layout.StoreProductListLayout

class ProductListFactory(private val listener: StoreProductListLayout) : () -> ProductListAdapter {
    override fun invoke(): ProductListAdapter {
        val productListAdapter = ProductListAdapter()
        productListAdapter.listener = this@ProductListFactory.listener
        return productListAdapter
    }
}
