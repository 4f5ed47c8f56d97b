/*
 * Wraps a caller's (message, code) failure handler as the error callback handed to EduClient. When
 * the client reports an error, the handler is run from a coroutine launched on Dispatchers.Main.
 */
package com.belvirix.flexcilnote.ui.slideup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChangePasswordErrorCallback(private val onFailture: (message: String, code: Int) -> Unit) :
    (String, Int) -> Unit {
    /**
     * Each call builds its own CoroutineScope, so the launched block is not tied to the layout's
     * lifetime.
     */
    override fun invoke(errorMessage: String, errorCode: Int) {
        // Reports the error on the main thread
        CoroutineScope(Dispatchers.Main).launch(
            block = SettingLayoutPasswordMessageContinuation(onFailture, errorMessage, errorCode)
        )
    }
}
