package app.passwordinput

import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Exposed as `(String) -> Unit` so it can take the failure message wherever a plain one-argument
 * callback is expected.
 */
class PasswordFailureHandler(
    val layout: BelvirixEduPasswordInputPageLayout,
) : Function1<String, Unit> {

    /** Marks the page dismissed and launches the failure handling on the main dispatcher. */
    override fun invoke(failedMessage: String) {
        // This runs synchronously, so the page is already marked dismissed before the failure
        // coroutine starts.
        layout.notifyPageDismissed()
        CoroutineScope(Dispatchers.Main).launch(
            block = NextStep6Coroutine(layout, failedMessage),
        )
    }
}
