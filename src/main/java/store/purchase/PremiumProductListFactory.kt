/*
 * Supplies a fresh PremiumProductListAdapter on every invoke, each wired to the same
 * StorePremiumProductListLayout listener. It can be used wherever a () ->
 * PremiumProductListAdapter function is expected.
 */
package store.purchase

import app.store.product.PremiumProductListAdapter
import com.belvirix.flexcilnote.store.layout.StorePremiumProductListLayout

class PremiumProductListFactory(private val listener: StorePremiumProductListLayout) : () -> PremiumProductListAdapter {
    override fun invoke(): PremiumProductListAdapter {
        val premiumProductListAdapter = PremiumProductListAdapter()
        premiumProductListAdapter.listener = listener
        return premiumProductListAdapter
    }
}
