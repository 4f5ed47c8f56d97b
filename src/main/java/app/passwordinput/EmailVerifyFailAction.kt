/*
 * Callback taking an error message. It launches EmailVerifyGenericErrorNotifier with the layout
 * and that message on the main dispatcher, so the layout is updated on the main thread whichever
 * thread calls it.
 */
package app.passwordinput

import com.belvirix.flexcilnote.derivedproduct.education.ui.EmailVerifyGenericErrorNotifier
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class EmailVerifyFailAction(val layout: BelvirixEduEmailVerifyLayout) : Function1<String, Unit> {
    override fun invoke(errorMessage: String) {
        CoroutineScope(Dispatchers.Main).launch(block = EmailVerifyGenericErrorNotifier(layout, errorMessage))
    }
}
