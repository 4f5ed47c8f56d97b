/*
 * Handles a billing error message: it ends the billing connection, hides progress, then posts a
 * UiActionTask carrying the message and failure callback to the UI thread.
 */
package app.mainui

import app.billing.BillingClientWrapper
import com.belvirix.flexcilnote.MainActivity

class PurchaseErrorHandler(
    private val billingClientWrapper: BillingClientWrapper,
    private val mainActivity: MainActivity,
    private val failureCompletion: () -> Unit
) : (String) -> Unit {
    override fun invoke(message: String) {
        billingClientWrapper.endConnection()
        mainActivity.hideProgress()
        mainActivity.runOnUiThread(androidx.fragment.app.UiActionTask(
            4,
            mainActivity,
            message,
            failureCompletion
        ))
    }
}
