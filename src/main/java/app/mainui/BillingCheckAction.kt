package app.mainui

import app.billing.BillingClientWrapper
import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BillingCheckAction(private val mainActivity: MainActivity, private val billingClientWrapper: BillingClientWrapper, private val targetBook: String, private val successAction: Function0<Unit>, private val failureAction: Function0<Unit>) : Function0<Unit> {
    /**
     * Each call starts an independent coroutine in a fresh scope, so invoke returns before the
     * check finishes.
     */
    override fun invoke() {
        CoroutineScope(Dispatchers.IO).launch(
            block = CopyrightCheckContinuation(
                billingClientWrapper = billingClientWrapper,
                mainActivity = mainActivity,
                targetBook = targetBook,
                successCompletion = successAction,
                failureCompletion = failureAction
            )
        )
    }
}
