// Stand-in for com.android.billingclient:billing (Purchase), which no registry here serves.
// Tests build them for setTestPurchases; the stand-in client hands out only those.
package com.android.billingclient.api

class Purchase(
    val products: List<String>,
    val purchaseToken: String,
    val purchaseState: Int = PurchaseState.PURCHASED,
    val productType: String = BillingClient.ProductType.INAPP,
) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    @Volatile
    var isAcknowledged: Boolean = false
        internal set

    /** The older name of [products]. */
    val skus: ArrayList<String>
        get() = ArrayList(products)
}
