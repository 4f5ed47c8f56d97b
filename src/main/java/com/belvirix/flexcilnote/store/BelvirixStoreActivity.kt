package com.belvirix.flexcilnote.store

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.billing.BillingClientWrapper
import app.billing.BillingSetupListener
import app.purchase.store.ProductActionType
import app.purchase.store.ProductDetailsItem
import app.purchase.store.StoreLauncher
import com.android.billingclient.api.BillingClient
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.store.layout.StorePremiumProductListLayout
import com.belvirix.flexcilnote.store.layout.StoreProductListLayout
import com.belvirix.flexcilnote.store.layout.StorePurchaseRestoreLayout
import purchase.PurchaseRestoreListener
import store.StoreListenerRegistry

/**
 * Hosts the store layouts; the restore layout casts its context to this type. Opened by
 * StoreLauncher.openStore at its "Start Category": Premium lists the products the billing store
 * sells, any other category the premium contents StoreLauncher holds for it. Unless started
 * directly at a category, the purchase-restore list shows too.
 */
class BelvirixStoreActivity : AppCompatActivity(), PurchaseRestoreListener {
    val billing by lazy { BillingClientWrapper(this) }

    private val restoreLayout: StorePurchaseRestoreLayout
        get() = findViewById(R.id.id_store_purchase_restore)

    /** Purchases that went through (BillingClientWrapper) are listed as restorable at once. */
    private val purchasesListener = StoreListenerRegistry.Listener { restoreLayout.loadItems() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_belvirix_store)
        val category = intent.getStringExtra("Start Category")
        if (!intent.getBooleanExtra("IsDirectStartCategory", false)) {
            restoreLayout.visibility = View.VISIBLE
        }
        restoreLayout.setPurchaseRestoreListener(this)
        StoreListenerRegistry.listeners.add(purchasesListener)

        val onConnected = { billing.queryProductDetails { showCategory(category) } }
        billing.billingClient.startConnection(BillingSetupListener(billing, onConnected) { _, _ -> billing.endConnection() })
    }

    private fun showCategory(category: String?) {
        if (category == "Premium") {
            val layout = findViewById<StorePremiumProductListLayout>(R.id.id_store_premium_product_list)
            layout.adapter.value.items.addAll(billing.productDetailsMap.keys.map { productItem(it) })
            layout.adapter.value.notifyDataSetChanged()
            layout.visibility = View.VISIBLE
        } else {
            val layout = findViewById<StoreProductListLayout>(R.id.id_store_product_list)
            layout.setRecyclerViewShape(false)
            layout.adapter.value.setItems(StoreLauncher.categoryMap[category].orEmpty())
            layout.adapter.value.notifyDataSetChanged()
            layout.visibility = View.VISIBLE
        }
    }

    /** A product of the billing store as the premium list shows it: its title on the premium background. */
    private fun productItem(productId: String) = ProductDetailsItem(
        arrayListOf<Any>(StoreLauncher.getProductTitle(this, productId)), arrayListOf<Any>(""), ProductActionType.NONE,
        listOf(R.drawable.ic_prod_premiun_bg), "Premium", productId, 0L, 0L, 0L, 0, null
    )

    /** The restore button: the store's purchases are applied as bought ones (BillingClientWrapper). */
    override fun onRestorePurchases() {
        billing.billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP) { result, purchases ->
            billing.onPurchasesUpdated(result, purchases.toMutableList())
        }
    }

    override fun onDestroy() {
        StoreListenerRegistry.listeners.remove(purchasesListener)
        billing.endConnection()
        super.onDestroy()
    }
}
