package androidx.fragment.app

import app.billing.BillingClientWrapper
import app.billing.purchaseHandleTask
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the in-app purchase query of the copyright check: keeps the purchased ones in
 * [purchaseList], acknowledges those not yet acknowledged, and hands [result] a map from each
 * purchased product id (lowercase) to its purchase token. A failed query hands it an empty map.
 */
class f_2(
    private val purchaseList: ArrayList<Purchase?>,
    private val mainActivity: MainActivity,
    private val billingClientWrapper: BillingClientWrapper,
    private val result: (Map<String, String>) -> Unit,
) : PurchasesResponseListener {

    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        val purchased = LinkedHashMap<String, String>()
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            for (purchase in purchases) {
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
                purchaseList.add(purchase)
                if (!purchase.isAcknowledged) {
                    CoroutineScope(Dispatchers.IO).launch { purchaseHandleTask(purchase, billingClientWrapper) }
                }
                for (productId in purchase.products) {
                    purchased[productId.lowercase()] = purchase.purchaseToken
                }
            }
        }
        mainActivity.runOnUiThread { result(purchased) }
    }
}
