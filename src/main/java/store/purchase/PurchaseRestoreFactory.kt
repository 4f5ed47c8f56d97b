/*
 * A function object that creates a new TrashListPopup per call, with its listener set to the
 * StorePurchaseRestoreLayout given at construction.
 */
package store.purchase

import app.store.product.TrashListPopup
import com.belvirix.flexcilnote.store.layout.StorePurchaseRestoreLayout

class PurchaseRestoreFactory(private val listener: StorePurchaseRestoreLayout) : () -> TrashListPopup {
    override fun invoke(): TrashListPopup {
        val ProductListPopup = TrashListPopup()
        ProductListPopup.listener = listener
        return ProductListPopup
    }
}
