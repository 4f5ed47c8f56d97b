/*
 * No-argument callback that launches EmailVerifyFocusResetter for the layout on the main
 * dispatcher. A fresh, unkept scope is made on every call.
 */
package app.passwordinput

import com.belvirix.flexcilnote.derivedproduct.education.ui.EmailVerifyFocusResetter
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class EmailVerifyStartAction(val layout: BelvirixEduEmailVerifyLayout) : Function0<Unit> {
    override fun invoke() {
        CoroutineScope(Dispatchers.Main).launch(block = EmailVerifyFocusResetter(layout))
    }
}
