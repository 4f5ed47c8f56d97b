package save

import scheduling.ScheduledRunnable

/**
 * Pairs a runnable with a cancel flag. The runnable may be replaced after construction.
 */
class DeferredRunnableHolder(runnable: ScheduledRunnable) {
    var runnable: Runnable? = runnable
    var cancelled: Boolean = false

    // The names the posted runner uses: it runs the runnable unless cancelled, then drops it.
    var pendingRunnable: Runnable?
        get() = runnable
        set(value) { runnable = value }
    var isCancelled: Boolean
        @JvmName("isCancelledNow") get() = cancelled
        @JvmName("cancelNow") set(value) { cancelled = value }
}
