/*
 * Adapts a ProcessingResultListener to ScrollListener, passing completion and dismissal through to
 * it.
 */
package com.belvirix.flexcilnote.activities

import app.callbacks2.ProcessingResultListener
import app.callbacks2.ScrollListener

class ForwardingCallback(private val callback: ProcessingResultListener?) : ScrollListener {
    /**
     * Scroll positions are ignored and never forwarded.
     */
    override fun onScrolled(position: Int) {}
    override fun onComplete() { callback?.onComplete() }
    override fun onDismiss() { callback?.onDismiss() }
}
