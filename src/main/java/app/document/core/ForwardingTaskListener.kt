package app.document.core

/**
 * Passes every event on to an optional delegate; with no delegate each call does nothing and
 * cancellation reads as false.
 */
class ForwardingTaskListener(val delegate: DocumentManager.ProcessingListener?) : DocumentManager.ProcessingListener {
    override fun onStart() {
        delegate?.onStart()
    }

    override fun onProgress(first: Int, second: Int) {
        delegate?.onProgress(first, second)
        // Progress is also formatted as "progress first/second", tagged "addDocument", whether or
        // not a delegate is set.
        androidx.activity.b_2.s(arrayOf<Any>(first, second), 2, "progress %d/%d", "format(...)", "addDocument")
    }

    override fun onTask(taskName: String) {
        delegate?.onTask(taskName)
    }

    override fun onEnd() {
        delegate?.onEnd()
    }

    override fun isCancelled(): Boolean {
        return delegate?.isCancelled() ?: false
    }
}
