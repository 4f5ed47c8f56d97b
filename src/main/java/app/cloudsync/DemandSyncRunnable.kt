/*
 * Asks the host context for a silent "onDemand" sync when cloud sync is enabled, passing a list
 * that holds at most one deleted book name.
 */
package app.cloudsync

class DemandSyncRunnable(listener: CategoryLevel, deletedBook: String?) : Runnable  {
    private val tag: String?
    private val listener: CategoryLevel

    init {
        tag = deletedBook?.toCharArray()?.let { String(it) }
        this.listener = listener
    }

    override fun run() {
        // Nothing happens when the listener has no context, or when the context is not a
        // WritingHost.
        val ctx = listener.getContext() ?: return
        if (FeatureFlags.isCloudEnabled()) {
            val deletedBook: MutableList<String> = ArrayList()
            tag?.let { deletedBook.add(it.toCharArray().let { chars -> String(chars) }) }
            (ctx as? WritingHost)?.requestSilentSync(
                "onDemand",
                deletedBook.toList(),
                emptyList(),
                null
            )
        }
    }
}
