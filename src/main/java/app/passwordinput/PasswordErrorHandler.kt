/*
 * Error callback that dismisses the password page on the calling thread, then runs
 * NextStep7Coroutine with the error message on the main thread.
 */
package app.passwordinput

import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PasswordErrorHandler(private val layout: BelvirixEduPasswordInputPageLayout) : (String) -> Unit {
    override fun invoke(errorMessage: String) {
        layout.notifyPageDismissed()
        CoroutineScope(Dispatchers.Main).launch(
            block = NextStep7Coroutine(layout, errorMessage)
        )
    }
}
