/*
 * No-argument callback that calls notifyPageDismissed on the password page. It then tells
 * StudyMonitoringManager that the account changed for the layout's context. Finally it launches
 * PasswordNextStepActionCoroutine on the main dispatcher.
 */
package app.passwordinput

import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.PasswordNextStepActionCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import brivotec.StudyMonitoringManager

internal class PasswordPageStartAction(val layout: BelvirixEduPasswordInputPageLayout) : Function0<Unit> {
    override fun invoke() {
        layout.notifyPageDismissed()

        StudyMonitoringManager.onAccountChanged(layout.context)

        // Launched last, so both calls above have returned before the coroutine starts.
        CoroutineScope(Dispatchers.Main).launch(block = PasswordNextStepActionCoroutine(layout))
    }
}
