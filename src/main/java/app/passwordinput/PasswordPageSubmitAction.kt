/*
 * Callback that calls notifyPageDismissed on the password page and reports an account change to
 * StudyMonitoringManager. It then saves the login user id through SaveLoginUserIdCoroutine on the
 * main dispatcher.
 */
package app.passwordinput

import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.SaveLoginUserIdCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import brivotec.StudyMonitoringManager

internal class PasswordPageSubmitAction(val layout: BelvirixEduPasswordInputPageLayout) : Function2<String?, String?, Unit> {
    /**
     * Both string arguments are ignored.
     */
    override fun invoke(p1: String?, p2: String?) {
        layout.notifyPageDismissed()

        StudyMonitoringManager.onAccountChanged(layout.context)

        // The coroutine body builds SaveLoginUserIdCoroutine and calls its run, rather than
        // passing it as the block.
        CoroutineScope(Dispatchers.Main).launch(block = { SaveLoginUserIdCoroutine(layout).run() })
    }
}
