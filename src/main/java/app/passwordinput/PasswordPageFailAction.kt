/*
 * Callback taking a failure message. It first calls the layout's notifyPageDismissed, then
 * launches NextStep6Coroutine with the layout and the message on the main dispatcher.
 */
package app.passwordinput

import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PasswordPageFailAction(val layout: BelvirixEduPasswordInputPageLayout) : Function1<String, Unit> {
    override fun invoke(failedMessage: String) {
        layout.notifyPageDismissed()
        CoroutineScope(Dispatchers.Main).launch(block = NextStep6Coroutine(layout, failedMessage))
    }
}
