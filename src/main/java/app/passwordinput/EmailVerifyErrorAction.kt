/*
 * Callback taking an error message and a status code. It launches EmailVerifyResendErrorNotifier
 * with both values and the layout on the main dispatcher, so the UI is updated on the main thread
 * whichever thread calls it.
 */
package app.passwordinput

import com.belvirix.flexcilnote.derivedproduct.education.ui.EmailVerifyResendErrorNotifier
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class EmailVerifyErrorAction(
    val layout: BelvirixEduEmailVerifyLayout,
) : Function2<String, Int, Unit> {
    override fun invoke(errorMessage: String, statusCode: Int) {
        // A new scope is made on each call and not kept, so the launched job cannot be cancelled
        // from here.
        CoroutineScope(Dispatchers.Main).launch(
            block = EmailVerifyResendErrorNotifier(statusCode, layout, errorMessage)
        )
    }
}
