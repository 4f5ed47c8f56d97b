/*
 * Forwards a successful result to the UI thread as a NetworkStateViewRunnable built from the group
 * and result code.
 */
package com.belvirix.flexcilnote

import android.view.ViewGroup
import app.draroria.ResultCallback

class UiThreadResultCallback(
    private val resultCode: Int,
    private val group: ViewGroup,
    private val activity: MainActivity
) : ResultCallback {
    
    /**
     * The json payload is ignored; cancel and failure below do nothing.
     */
    override fun onSuccess(json: Any) = activity.runOnUiThread(NetworkStateViewRunnable(group, resultCode))
    
    override fun onCancelled() {}
    
    override fun onFailure(message: String?) {}
}
