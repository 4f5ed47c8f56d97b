/*
 * Hands a page's password to the next step as a plain no-argument function. Layout and password
 * are fixed at construction; each invoke builds a new CoroutineScope, so nothing here cancels the
 * work, and repeated calls run the step again.
 */
package app.passwordinput

import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.PasswordNextStepCallbackCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PasswordSubmitAction(
    val layout: BelvirixEduPasswordInputPageLayout,
    val password: String,
) : Function0<Unit> {

    /** Launches the next step for the entered password on the main dispatcher. */
    override fun invoke() {
        CoroutineScope(Dispatchers.Main).launch(
            block = PasswordNextStepCallbackCoroutine(layout, password),
        )
    }
}
