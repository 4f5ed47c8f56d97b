// Kept out of the build (excluded-sources.txt): the datatransport uploader's retry step that the
// shrinker merged into TaskRunnable (modes above 2). It compiles only against that library's
// internals, which are no dependency of the app; TaskRunnable keeps the app's modes.
package app.share

import android.net.ConnectivityManager
import delivery.DeliveryWorker
import delivery.OfflineDeliveryTask
import app.menu.MenuActionDispatcher
import guard.GuardException
import java.util.Objects
import target.DeliveryTarget

/** The library branch of [TaskRunnable], as it stood in it. */
class TaskRunnableLibraryParts(private val first: Any?, private val second: Any?, private val count: Int, private val third: Any?) : Runnable {
    override fun run() {
        when {
            else -> {
                // Every mode other than 0 to 2 runs delivery.
                val worker = this.first as DeliveryWorker
                val target = this.second as DeliveryTarget
                val onDone = this.third as Runnable
                val session = worker.guard
                try {
                    val callback = worker.store
                    // A null store throws NullPointerException, which is not caught here; finally
                    // still runs onDone.
                    Objects.requireNonNull(callback)
                    session.runGuarded(MenuActionDispatcher(8, callback))
                    val cm = worker.context.getSystemService("connectivity") as ConnectivityManager
                    val net = cm.getActiveNetworkInfo()
                    // Without a connected active network, delivery goes through
                    // OfflineDeliveryTask under the guard; otherwise deliver runs directly.
                    if (net == null || !net.isConnected()) {
                        session.runGuarded(OfflineDeliveryTask(worker, target, this.count))
                    } else {
                        worker.deliver(target, this.count)
                    }
                } catch (ignored: GuardException) {
                    // A GuardException reschedules with count + 1: a failed run at 2 is scheduled
                    // at 3.
                    worker.scheduler.schedule(target, this.count + 1)
                } finally {
                    // onDone runs on every path, including failures and uncaught exceptions.
                    onDone.run()
                }
            }
        }
    }
}
