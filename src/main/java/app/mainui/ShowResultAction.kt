/*
 * Finishes a billing step. It hides the progress UI and ends the billing connection. Then, on the
 * UI thread, it runs onSuccess if key is registered in DocumentRegistry, or onFailure if it is
 * not.
 */
package app.mainui

import androidx.activity.LayoutTaskRunnable
import androidx.appcompat.widget.UiStepRunnable
import app.billing.BillingClientWrapper
import app.drawing.model.DocumentRegistry
import com.belvirix.flexcilnote.MainActivity

class ShowResultAction(
    val activity: MainActivity,
    val progress: BillingClientWrapper,
    val key: String,
    val onSuccess: () -> Unit,
    val onFailure: () -> Unit
) : () -> Unit {
    override fun invoke() {
        activity.hideProgress()
        progress.endConnection()
        activity.runOnUiThread(
            if (DocumentRegistry.isRegistered(key)) UiStepRunnable(10, onSuccess) else LayoutTaskRunnable(
                9,
                onFailure
            )
        )
    }
}
