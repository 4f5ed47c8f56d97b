/*
 * Acknowledges one purchase with the store by its purchase token, using the billing library's
 * suspending acknowledgePurchase extension.
 */
package app.billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.acknowledgePurchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun purchaseHandleTask(purchase: Purchase, billingClientWrapper: BillingClientWrapper) {
    val param = AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchase.purchaseToken)
    // Switches to the IO dispatcher even when the caller runs on another dispatcher.
    withContext(Dispatchers.IO) {
        billingClientWrapper.billingClient.acknowledgePurchase(param.build())
    }
}
