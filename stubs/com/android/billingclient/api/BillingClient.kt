// Stand-in for com.android.billingclient:billing (BillingClient), which no registry here serves.
// It connects at once, answers product queries for the ids asked and reports no purchases, so
// every paid item stays unpaid; only a test may add purchases through setTestPurchases.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor(context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(): Builder = this

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): BillingClient = BillingClient(listener)
    }

    // Results go out on the main thread, as the store's own client delivers them.
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var isReady: Boolean = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        mainHandler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, "")) }
    }

    fun endConnection() {
        isReady = false
    }

    /** Answers with the purchases of [productType]; none unless a test set some. */
    fun queryPurchasesAsync(productType: String, listener: PurchasesResponseListener) {
        if (!isReady) {
            mainHandler.post { listener.onQueryPurchasesResponse(notConnected(), emptyList()) }
            return
        }
        val purchases = synchronized(testPurchases) {
            testPurchases.filter { it.productType == productType }
        }
        mainHandler.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK, ""), purchases) }
    }

    /** Answers with one entry per product id asked; the store's titles and prices are not known here. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!isReady) {
            mainHandler.post { listener.onProductDetailsResponse(notConnected(), emptyList()) }
            return
        }
        val details = params.productList.map { ProductDetails(it.productId, it.productType) }
        mainHandler.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK, ""), details) }
    }

    /**
     * No payment can be made here: the flow ends with BILLING_UNAVAILABLE, unless a test set a
     * purchase of the product, which is then reported as just bought (or as already owned once
     * acknowledged). The outcome goes to the builder's purchases-updated listener.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return notConnected()
        val productId = params.productDetailsParamsList.first().productDetails.productId
        val purchase = synchronized(testPurchases) { testPurchases.firstOrNull { productId in it.products } }
        val outcome = when {
            purchase == null -> BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "No payment can be made on this device.")
            purchase.isAcknowledged -> BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "")
            else -> BillingResult(BillingResponseCode.OK, "")
        }
        val purchases = if (outcome.responseCode == BillingResponseCode.OK) mutableListOf(purchase!!) else null
        mainHandler.post { purchasesUpdatedListener?.onPurchasesUpdated(outcome, purchases) }
        return BillingResult(BillingResponseCode.OK, "")
    }

    internal fun acknowledge(params: AcknowledgePurchaseParams): BillingResult {
        if (!isReady) return notConnected()
        val purchase = synchronized(testPurchases) {
            testPurchases.firstOrNull { it.purchaseToken == params.purchaseToken }
        } ?: return BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token.")
        purchase.isAcknowledged = true
        return BillingResult(BillingResponseCode.OK, "")
    }

    private fun notConnected() = BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.")

    companion object {
        private val testPurchases = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)

        /** Replaces the purchases every client reports. For tests only; the app never calls it. */
        @JvmStatic
        fun setTestPurchases(purchases: List<Purchase>) {
            synchronized(testPurchases) {
                testPurchases.clear()
                testPurchases.addAll(purchases)
            }
        }
    }
}
