/*
 * Success callback for the My Account password change. It launches the password-changed
 * continuation for the layout and the caller's handler on Dispatchers.Main.
 */
package com.belvirix.flexcilnote.ui.slideup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyAccountPasswordSuccessCallback(
    private val settingLayout: SettingMyAccountLayout,
    private val onSuccess: () -> Unit
) :
    (Boolean) -> Unit {

    /**
     * The changed flag is ignored; true and false both lead to the same continuation.
     */
    override fun invoke(changed: Boolean) {
        CoroutineScope(Dispatchers.Main).launch(
            block = SettingMyAccountPasswordChangedContinuation(settingLayout, onSuccess)
        )
    }

}
