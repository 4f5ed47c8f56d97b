/*
 * Handles the map of purchases returned for one target book. If the book is present, it shows
 * progress and launches an IO coroutine that adds the purchased item when it is not yet stored,
 * with ShowResultAction reporting the outcome. If the book is absent, it hides progress, ends the
 * billing connection and posts the failure callback to the UI thread.
 */
package app.mainui

import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import app.billing.BillingClientWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import garrivo.AddPurchasedItemCoroutine
import garrivo.GarriVoBrandKeys

class PurchasedMapHandler(
    private val mainActivity: MainActivity,
    private val billingClientWrapper: BillingClientWrapper,
    private val targetBook: String,
    private val successCompletion: () -> Unit,
    private val failureCompletion: () -> Unit
) : (Map<String, String>) -> Unit {
    override fun invoke(purchasedMap: Map<String, String>) {
        // Keys are compared with the lowercased book name, so a key must already be lowercase:
        // target "BookA" matches key "booka" but not "BookA".
        val hasTarget = purchasedMap.any { it.key == targetBook.lowercase() }
        if (hasTarget) {
            MainActivity.showProgressMessage(mainActivity, R.string.progressing_msg_create_pdfdoc, null)
            val targets = listOf(targetBook)
            val addResultAction = ShowResultAction(
                mainActivity,
                billingClientWrapper,
                targetBook,
                successCompletion,
                failureCompletion
            )
            // Drops the target when GarriVoBrandKeys already lists it, ignoring case, so this list
            // holds zero or one id. Example: "BookA" against a stored "booka" gives an empty list.
            val docsNeedAdding = ArrayList(targets.filterNot { target ->
                GarriVoBrandKeys.getPurchasedItems().any { it.productId.lowercase() == target.lowercase() }
            })
            CoroutineScope(Dispatchers.IO).launch {
                // The whole purchase map goes in as brandToPassword, even when only one product id
                // is being added.
                AddPurchasedItemCoroutine(
                    context = mainActivity,
                    brandToPassword = purchasedMap,
                    productIds = docsNeedAdding,
                    onComplete = addResultAction
                ).addPurchasedItemIfNotExist()
            }
        } else {
            mainActivity.hideProgress()
            billingClientWrapper.endConnection()
            mainActivity.runOnUiThread(RunnableAction(
                kind = 0,
                failureCompletion
            ))
        }
    }
}
