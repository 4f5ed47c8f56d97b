package app.documents

/** A result still awaited from a panel; once cancelled, a late answer is to be ignored. */
class PendingResultListener {
    var isCancelled = false
        private set

    fun onCancel() {
        isCancelled = true
    }
}
