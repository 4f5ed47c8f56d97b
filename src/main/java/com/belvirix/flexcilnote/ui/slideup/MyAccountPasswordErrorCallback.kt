/*
 * Error callback for the My Account password change. It hides the panel's loading indicator, then
 * runs the caller's failure handler with the message and code from a coroutine on
 * Dispatchers.Main.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyAccountPasswordErrorCallback(
    private val settingLayout: SettingMyAccountLayout,
    private val onFailture: (message: String, code: Int) -> Unit
) :
    (String, Int) -> Unit {
    override fun invoke(errorMessage: String, errorCode: Int) {
        // The indicator is hidden at once, on whatever thread delivers the error, before the
        // handler is queued; a null indicator is skipped.
        val loading = settingLayout.loadingProgress
        loading?.visibility = View.GONE
        CoroutineScope(Dispatchers.Main).launch(
            block = SettingMyAccountPasswordMessageContinuation(onFailture, errorMessage, errorCode)
        )
    }
}
