/*
 * Success callback for the account detail password change. It launches the password-changed
 * continuation for the layout and handler on Dispatchers.Main.
 */
package com.belvirix.flexcilnote.ui.slideup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SconnAccountPasswordSuccessCallback(
    private val settingLayout: SettingSconnAccountDetailLayout,
    private val onSuccess: () -> Unit
) :
    (Boolean) -> Unit {

    /**
     * The changed flag is not consulted, so true and false take the same path.
     */
    override fun invoke(changed: Boolean) {
        CoroutineScope(Dispatchers.Main).launch(
            block = SettingSconnAccountDetailPasswordChangedContinuation(settingLayout, onSuccess)
        )
    }

}
