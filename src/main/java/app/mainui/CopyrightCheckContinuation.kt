/*
 * Runs as the coroutine body started by BillingCheckAction: it checks that the billing client is
 * ready, then queries in-app purchases asynchronously. Both outcome handlers are built before the
 * readiness check. PurchaseErrorHandler takes the not-ready path. PurchasedMapHandler is handed,
 * with an empty purchase list, to the query listener.
 */
package app.mainui

import app.billing.BillingClientWrapper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope

internal class CopyrightCheckContinuation(private val billingClientWrapper: BillingClientWrapper, private val mainActivity: MainActivity, private val targetBook: String, private val successCompletion: Function0<Unit>, private val failureCompletion: Function0<Unit>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result: (Map<String, String>) -> Unit = PurchasedMapHandler(mainActivity, billingClientWrapper, targetBook, successCompletion, failureCompletion)
        val purchaseError: (String) -> Unit = PurchaseErrorHandler(billingClientWrapper, mainActivity, failureCompletion)
        val billingClient = billingClientWrapper.billingClient
        // When the client is not ready, no query is made; the error handler ends the connection,
        // hides progress and reports this message.
        if (!billingClient.isReady) {
            purchaseError("billingClient is not ready yet.")
        } else {
            val purchaseList : ArrayList<Purchase?> = arrayListOf()

            // Receives the in-app purchases queried below
            val listener = androidx.fragment.app.f_2(
                purchaseList,
                mainActivity,
                billingClientWrapper,
                result
            )
            // queryPurchasesAsync returns without waiting, so invoke finishes before any purchase
            // result; the listener and handlers do the rest.
            billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, listener)
        }
    }
}
