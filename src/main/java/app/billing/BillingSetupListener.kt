/*
 * Handles connection events for the wrapper's billing client. A setup that ends OK calls
 * onSuccess, and most failures go to onError with the response code and debug message. A
 * disconnect starts a reconnect, guarded by the wrapper's isEnding flag.
 */
package app.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class BillingSetupListener(private val billingWrapper: BillingClientWrapper,
                           private val onSuccess:()-> Unit,
                           private val onError: (Int, String) -> Unit
): BillingClientStateListener {
    override fun onBillingServiceDisconnected() {
        // reconnects only once
        if (!billingWrapper.isEnding) {
            billingWrapper.isEnding = true
            // Passes this same listener, so the reconnect's outcome also reaches onSuccess or
            // onError.
            billingWrapper.billingClient.startConnection(this)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when(val responseCode = billingResult.responseCode){
            BillingClient.BillingResponseCode.OK -> {
                onSuccess()
            }
            // These codes call neither callback, so the caller is not told about them.
            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
            -> {
            }
            else -> {
                onError(responseCode, billingResult.debugMessage)
            }
        }
    }
}
