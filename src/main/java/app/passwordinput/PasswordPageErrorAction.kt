/*
 * Callback taking an error message. It first calls the layout's notifyPageDismissed, then launches
 * NextStep7Coroutine with the layout and the message on the main dispatcher.
 */
package app.passwordinput

import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PasswordPageErrorAction(val layout: BelvirixEduPasswordInputPageLayout) : Function1<String, Unit> {
    override fun invoke(errorMessage: String) {
        layout.notifyPageDismissed()
        CoroutineScope(Dispatchers.Main).launch(block = NextStep7Coroutine(layout, errorMessage))
    }
}
