package app.passwordinput

import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block for one branch of the next-step action; it never suspends, so invoke runs
 * straight through on first resume.
 */
class NextStep7Coroutine(
    val layout: BelvirixEduPasswordInputPageLayout,
    val text: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The UI layout or its password field may be absent; the selection is skipped then, but
        // the message is still posted.
        layout.uiLayout?.passwordEdit?.selectAll()
        layout.postErrorMessage(text)
    }
}
