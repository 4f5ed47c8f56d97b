/*
 * Wraps a Play Billing client and is also the listener for its purchase updates.
 * queryProductDetails loads store details for a fixed list of in-app product ids into
 * productDetailsMap, and launchBillingFlow needs those details: a product without them starts no
 * flow. Purchases that onPurchasesUpdated reports as completed are queued in pendingPurchases.
 * About 200 ms later, processPendingPurchases handles them on the main looper: it records the
 * owned products, acknowledges new purchases on the IO dispatcher through purchaseHandleTask,
 * saves the product list and notifies store listeners. BillingSetupListener handles the connection
 * and sets the isEnding flag.
 */
package app.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BillingClientWrapper(private val context: Context) : PurchasesUpdatedListener {
    /**
     * Built at construction with this object as the purchase listener. The client must still be
     * connected through startConnection before queries or flows can succeed.
     */
    val billingClient: BillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
    /**
     * Fourteen one-time (INAPP) products, all sent together in a single details query.
     */
    private val productList = listOf(
        QueryProductDetailsParams.Product.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP).setProductId(
            "com.belvirix.flexcilnote.standard").build(),
        QueryProductDetailsParams.Product.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP).setProductId(
            "com.belvirix.flexcilnote.planner2021").build(),
        QueryProductDetailsParams.Product.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP).setProductId(
            "com.belvirix.flexcilnote.plannerpack2021").build(),
        QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            .setProductId("planner.sanrio.hellokitty2022")
            .build(),
        QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            .setProductId("planner.sanrio.mymelody_kuromi2022")
            .build(),
        QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            .setProductId("planner.sanrio.cinnamoroll2022")
            .build(),
        QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            .setProductId("planner.belvirix.business2022")
            .build(),
        QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            .setProductId("package.belvirix.business2022")
            .build(),
        QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            .setProductId("planner.sanrio.cinnamorollundated")
            .build(),
        QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            .setProductId("planner.sanrio.mymelody_kuromiundated")
            .build(),
        QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            .setProductId("planner.sanrio.hellokittyundated")
            .build(),
        QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            .setProductId("planner.belvirix.belvirix2023")
            .build(),
        QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            .setProductId("package.belvirix.belvirix2023")
            .build(),
        QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            .setProductId("flexcilnote.premium")
            .build()
    )
    /**
     * Runs the delayed refresh and the error toasts on the main looper, so pendingPurchases is
     * drained there.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set to true by BillingSetupListener on the first disconnect. After that, no further
     * reconnect is attempted.
     */
    var isEnding = false
    /**
     * Holds purchases in the PURCHASED state until processPendingPurchases takes and clears them.
     */
    val pendingPurchases = arrayListOf<Purchase>()
    /**
     * Keyed by product id, with ProductDetails values stored by queryProductDetails and cast back
     * in launchBillingFlow. An id the store did not return has no entry.
     */
    val productDetailsMap:LinkedHashMap<String, Any?> = LinkedHashMap()

    /** Asks the store for the products sold here; [onDone] runs once they are in productDetailsMap. */
    fun queryProductDetails(onDone: () -> Unit) {
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        billingClient.queryProductDetailsAsync(params) { billingResult, detailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // An entry with the same id is overwritten. Entries from earlier queries that are
                // missing from this result stay in the map.
                for (details in detailsList) productDetailsMap[details.productId] = details
            }
            // Runs on failure too, with the map left unchanged, so the callback alone does not
            // tell success from failure.
            onDone()
        }
    }

    /** Starts the store's purchase flow of [productId]; the outcome arrives in onPurchasesUpdated. */
    fun launchBillingFlow(activity: Activity, productId: String) {
        // Returns silently when no details are loaded for this id, for example before
        // queryProductDetails has finished or when the store did not return that product.
        val details = productDetailsMap[productId] as? ProductDetails ?: return
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()
        // The result this call returns is not used here; the purchase outcome comes later through
        // onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build())
    }

    fun endConnection(){
        // Skips endConnection when the client is not currently connected.
        if(billingClient.isReady)
            billingClient.endConnection()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                val purchaseState = purchase.purchaseState
                // Purchases in any other state, such as PENDING, are not queued here.
                if (purchaseState != Purchase.PurchaseState.PURCHASED) continue
                pendingPurchases.add(purchase)
            }
            // Each OK update cancels any scheduled refresh and schedules a new one 200 ms later,
            // so updates close together are handled in one batch. For example, updates at 0 ms and
            // 150 ms lead to a single run at 350 ms. The refresh is scheduled even when no
            // purchase was queued.
            mainHandler.apply {
                removeCallbacks(refreshRunnable)
                postDelayed(refreshRunnable, 200)
            }
            return
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED || responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            // Cancel, already-owned and not-owned results end quietly, with no toast.
            return
        }
        // Reached by every other code, and by OK with a null purchase list. With code 2, the
        // message ends in " [code:2]".
        var toastMessage = context.getString(R.string.error_msg_during_payment)
        toastMessage += " [code:$responseCode]"
        mainHandler.post { Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show() }
    }


    /**
     * Takes the queued purchases: their products count as owned (billing.ProductStore), and each
     * one not yet acknowledged is acknowledged with the store.
     */
    private fun processPendingPurchases() {
        // The queue is copied and then cleared, so it is empty before the loop and each queued
        // purchase is handled exactly once.
        val purchases = ArrayList(pendingPurchases)
        pendingPurchases.clear()
        for (purchase in purchases) {
            for (productId in purchase.products) {
                // The contains check keeps each product id in the list once, even when the same
                // purchase is reported again.
                if (!billing.ProductStore.products.contains(productId)) billing.ProductStore.products.add(productId)
            }
            // An already acknowledged purchase still marks its products as owned but is not
            // acknowledged again.
            if (purchase.isAcknowledged) continue
            // Each acknowledgement runs in its own coroutine, and the loop does not wait for it.
            // Saving and notifying below therefore happen before the acknowledgements finish.
            CoroutineScope(Dispatchers.IO).launch { purchaseHandleTask(purchase, this@BillingClientWrapper) }
        }
        // Kept for the next start, which loads them back (SharedListHolder.loadProducts).
        billing.SharedListHolder.saveProducts(context, false)
        // Listeners are notified only after the product list has been saved.
        store.StoreListenerRegistry.notifyPurchasesChanged()
    }

    /**
     * A single Runnable instance, so that removeCallbacks in onPurchasesUpdated can cancel a
     * refresh that is already scheduled.
     */
    private val refreshRunnable = Runnable { processPendingPurchases() }
}
