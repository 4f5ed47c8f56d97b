/*
 * Error callback for the account detail password change. It hides the layout's loading view, then
 * runs the caller's failure handler with the message and code on Dispatchers.Main.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SconnAccountPasswordErrorCallback(
    private val settingLayout: SettingSconnAccountDetailLayout,
    private val onFailture: (message: String, code: Int) -> Unit
) :
    (String, Int) -> Unit {
    override fun invoke(errorMessage: String, errorCode: Int) {
        // The loading view is hidden at once, on whatever thread calls this, before the handler is
        // queued; a null view is skipped.
        val loading = settingLayout.loadingView
        loading?.visibility = View.GONE
        CoroutineScope(Dispatchers.Main).launch(
            block = SettingSconnAccountDetailPasswordMessageContinuation(onFailture, errorMessage, errorCode)
        )
    }
}
