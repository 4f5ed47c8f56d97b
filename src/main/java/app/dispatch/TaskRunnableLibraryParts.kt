// Kept out of the build (excluded-sources.txt): the Firebase thread factory and concurrent-futures tasks
// that the shrinker merged into TaskRunnable's kinds 18 and 19. They compile only against those libraries'
// internals, which no registry serves; TaskRunnable keeps the app's kinds.
package app.dispatch

import android.os.Process
import android.os.StrictMode
import threads.DelegatingFuture
import threads.PriorityThreadFactory

/** The library kinds of [TaskRunnable], as they stood in its run(). */
class TaskRunnableLibraryParts(val target: Any?, val kind: Int, val argument: Any?) : Runnable {
    override fun run() {
        when (kind) {
            18 -> {
                val threadFactory = target as PriorityThreadFactory
                val runnable = argument as Runnable
                // Priority and StrictMode policy are applied on the calling thread before the
                // wrapped runnable starts, so they hold for its whole run.
                Process.setThreadPriority(threadFactory.priority)
                val threadPolicy = threadFactory.threadPolicy
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy)
                }
                runnable.run()
            }
            19 -> {
                val runnable = target as Runnable
                val completer = argument as DelegatingFuture.Completer
                try {
                    runnable.run()
                } catch (e: Exception) {
                    completer.setException(e)
                }
            }
        }
    }
}
