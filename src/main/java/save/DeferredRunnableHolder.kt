package save

import scheduling.ScheduledRunnable

/**
 * Pairs a runnable with a cancel flag. The runnable may be replaced after construction.
 */
class DeferredRunnableHolder(runnable: ScheduledRunnable) {
    var runnable: Runnable = runnable
    var cancelled: Boolean = false
}
