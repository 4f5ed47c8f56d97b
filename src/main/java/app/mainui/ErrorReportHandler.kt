/*
 * Acts as a (code, label) error callback: it ends the billing connection and hides progress, then
 * posts a kind-0 DeferredAction so the toast and callback run on the UI thread.
 */
package app.mainui

import app.billing.BillingClientWrapper
import com.belvirix.flexcilnote.MainActivity

class ErrorReportHandler(
    private val client: BillingClientWrapper,
    private val activity: MainActivity,
    private val callback: () -> Unit
) : (Int, String) -> Unit {
    override fun invoke(code: Int, label: String) {
        client.endConnection()
        activity.hideProgress()
        activity.runOnUiThread(DeferredAction(label, code, activity, callback))
    }
}
