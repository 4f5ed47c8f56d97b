/*
 * Adapts an optional DelayedRefreshListener to DocumentManager.ProcessingListener. Each callback
 * is forwarded to the delegate when one is present and is otherwise ignored, so callers never need
 * their own null checks.
 */
package app.auth

import app.click.DelayedRefreshListener
import app.document.core.DocumentManager

class NullSafeProgressCallback(
    delegate: DelayedRefreshListener?
) : DocumentManager.ProcessingListener {

    /**
     * The listener is typed as ProcessingListener, so only that interface's methods are reachable
     * through it.
     */
    val delegate: DocumentManager.ProcessingListener? = delegate

    override fun onStart() {
        val progressCallback = delegate
        if (progressCallback != null) {
            progressCallback.onStart()
        }
    }

    override fun onProgress(progress: Int, total: Int) {
        val progressCallback = delegate
        if (progressCallback != null) {
            progressCallback.onProgress(progress, total)
        }
    }

    /**
     * With no delegate, processing is reported as not cancelled, so work continues.
     */
    override fun isCancelled(): Boolean {
        val progressCallback = delegate
        return progressCallback != null && progressCallback.isCancelled()
    }

    override fun onComplete(documentName: String) {
        val progressCallback = delegate
        if (progressCallback != null) {
            progressCallback.onComplete(documentName)
        }
    }

    override fun onEnd() {
        val progressCallback = delegate
        if (progressCallback != null) {
            progressCallback.onEnd()
        }
    }
}
