package app.mainui

import android.text.TextUtils
import app.billing.BillingClientWrapper
import com.android.billingclient.api.Purchase
import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope

internal class CopyrightCheckContinuation(private val billingClientWrapper: BillingClientWrapper, private val mainActivity: MainActivity, private val targetBook: String, private val successCompletion: Function0<Unit>, private val failureCompletion: Function0<Unit>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Both outcome handlers are built up front; result is handed to the listener that receives
        // the purchase list.
        val result: (Map<String, String>) -> Unit = PurchasedMapHandler(mainActivity, billingClientWrapper, targetBook, successCompletion, failureCompletion)
        val purchaseError: (String) -> Unit = PurchaseErrorHandler(billingClientWrapper, mainActivity, failureCompletion)
        val billingClient = billingClientWrapper.billingClient
        // Not ready: the error handler ends the connection and reports this message instead of
        // querying.
        if (!billingClient.e()) {
            purchaseError("billingClient is not ready yet.")
        } else {
            // Starts empty on every check and is filled through the listener.
            val purchaseList : ArrayList<Purchase?> = arrayListOf()

            // Receives the in-app purchases queried below
            val listener = androidx.fragment.app.f_2(
                purchaseList,
                mainActivity,
                billingClientWrapper,
                result
            )

            // Every branch that starts no query logs through j and calls the listener itself, so
            // the listener is still reached.
            if (!billingClient.e()) {
                val billingResult = com.android.billingclient.api.s_2.i
                billingClient.j(com.android.billingclient.api.q_2.a(2, 9, billingResult))
                listener.b(billingResult, com.google.android.gms.internal.play_billing.n_2.e)
            } else {
                if (TextUtils.isEmpty("inapp")) {
                    com.google.android.gms.internal.play_billing.x_2.e("BillingClient", "Please provide a valid product type.")
                    val billingResult = com.android.billingclient.api.s_2.e
                    billingClient.j(com.android.billingclient.api.q_2.a(50, 9, billingResult))
                    listener.b(billingResult, com.google.android.gms.internal.play_billing.n_2.e)
                } else if (billingClient.i(com.android.billingclient.api.m_2(billingClient, "inapp", listener), com.android.billingclient.api.k_2(billingClient, 0, listener), billingClient.g()) == null) {
                    // A null from i means no query was scheduled; b values 0 and 3 pick s_2.i, any
                    // other value picks s_2.g.
                    val billingResult = if (billingClient.b != 0 && billingClient.b != 3) com.android.billingclient.api.s_2.g else com.android.billingclient.api.s_2.i
                    billingClient.j(com.android.billingclient.api.q_2.a(25, 9, billingResult))
                    listener.b(billingResult, com.google.android.gms.internal.play_billing.n_2.e)
                }
            }
        }
    }
}
