/*
 * Wraps the caller's success handler and its SettingLayout as the (Boolean) -> Unit callback given
 * to EduClient. The password-changed continuation is then launched on Dispatchers.Main.
 */
package com.belvirix.flexcilnote.ui.slideup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChangePasswordSuccessCallback(private val onSuccess: () -> Unit, private val settingLayout: SettingLayout) :
    (Boolean) -> Unit {

    /**
     * The changed flag is not read here, so the same continuation is launched whether it is true
     * or false.
     */
    override fun invoke(changed: Boolean) {
        // Reports the result on the main thread
        CoroutineScope(Dispatchers.Main).launch(
            block = SettingLayoutPasswordChangedContinuation(onSuccess, settingLayout)
        )
    }

}
