/*
 * Forwards every ProcessingListener call to an optional delegate, also logging progress. With no
 * delegate the calls are dropped and isCancelled reports false.
 */
package app.document.core

class ForwardingTaskListener(val delegate: DocumentManager.ProcessingListener?) : DocumentManager.ProcessingListener {
    override fun onStart() {
        delegate?.onStart()
    }

    override fun onProgress(first: Int, second: Int) {
        delegate?.onProgress(first, second)
        android.util.Log.d("addDocument", String.format("progress %d/%d", first, second))
    }

    override fun onComplete(documentName: String) {
        delegate?.onComplete(documentName)
    }

    override fun onEnd() {
        delegate?.onEnd()
    }

    override fun isCancelled(): Boolean {
        return delegate?.isCancelled() ?: false
    }
}
