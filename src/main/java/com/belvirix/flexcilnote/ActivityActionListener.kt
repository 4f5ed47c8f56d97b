package com.belvirix.flexcilnote

import app.elvetia.DismissCallback
import app.mainui.UpdateFileManagerDelayedCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ActivityActionListener(
    private val activity: MainActivity
) : DismissCallback {
    
    /** A finished import elsewhere: the file manager is refreshed as after a dismiss. */
    fun performAction() = onDismiss()

    override fun onDismiss() {
        // Launched on the main dispatcher because the coroutine updates the file manager UI.
        CoroutineScope(Dispatchers.Main).launch(block = UpdateFileManagerDelayedCoroutine(activity))
    }
}
