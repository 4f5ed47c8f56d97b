// Kept out of the build (excluded-sources.txt): the AndroidX Fragment, Firebase components/events and
// datatransport tasks that the shrinker merged into DispatchTask's kinds 1, 3 and 22-26. They compile only
// against those libraries' internals, which no registry serves; DispatchTask keeps the app's kinds.
package app.dispatch2

import android.app.job.JobParameters
import androidx.fragment.app.q0_2
import app.components.DeferredSet
import app.concurrent.TaskExecutor
import app.events.EventSubscriber
import app.events.PublishedEvent
import app.providers.ValueProvider
import app.reports.ReportSendQueue
import app.runnables.TaskQueue
import app.transport.DeliveryPriority
import app.transport.logging.LogTags
import app.transport.runtime.TransportClient
import app.transport.runtime.TransportRegistry
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import java.util.concurrent.CountDownLatch

/** The library kinds of [DispatchTask], as they stood in its run(). */
class DispatchTaskLibraryParts(val target: Any?, val kind: Int, val argument: Any?) : Runnable {
    /**
     * Each branch casts target and argument to the types it needs, so a wrong pair throws
     * ClassCastException. Any kind without a branch does nothing.
     */
    override fun run() {
        when (kind) {
            1 -> q0_2.a(
                target as q0_2,
                argument as q0_2.a_2
            )

            // Calls the target function with the argument as its TaskTarget.
            3 -> {
                (target as (TaskQueue.TaskTarget) -> Unit)(
                    argument as TaskQueue.TaskTarget
                )
            }


            22 -> {
                val schedulerService = target as JobInfoSchedulerService
                val jobParameters = argument as JobParameters
                // Passing false as wantsReschedule tells the job scheduler the job is done and
                // should not be rescheduled.
                schedulerService.jobFinished(jobParameters, false)
            }

            23 -> {
                val automaticValueHolder = target as DeferredSet
                val nextValueSupplier = argument as ValueProvider
                var value: Any? = nextValueSupplier

                // The null check on values and the add run under the holder's lock, so they happen
                // together. While values is null, the supplier itself is added to providers; once
                // values exists, the supplier's get() result is added to values instead.
                synchronized(automaticValueHolder) {
                    val values = if (automaticValueHolder.values == null) {
                        automaticValueHolder.providers
                    } else {
                        val actualValues = automaticValueHolder.values
                        value = nextValueSupplier.get()
                        actualValues
                    }

                    (values as MutableSet<Any?>).add(value)
                }
            }

            24 -> {
                val entry = target as Map.Entry<*, *>
                // The subscriber is the entry's key; the entry's value is not read.
                val event = argument as PublishedEvent
                (entry.key as EventSubscriber).handle(event)
            }

            25 -> {
                val task = target as Runnable
                val finishCallback = argument as TaskExecutor.ExecutorCallback

                // An exception from the task goes to the callback's outer executor and is then
                // rethrown, so it still reaches the caller. The cast throws if the callback is not
                // a TaskErrorForwarder.
                try {
                    task.run()
                } catch (e: Exception) {
                    val taskExecutor = finishCallback as TaskExecutor.TaskErrorForwarder
                    taskExecutor.outer.reportError(e)
                    throw e
                }
            }

            26 -> {
                val forcedSender = target as ReportSendQueue
                val latch = argument as CountDownLatch

                // Any Exception while sending is swallowed, so it cannot skip the countdown below.
                try {
                    val transport = forcedSender.transport
                    val priority = DeliveryPriority.HIGHEST

                    // Only a TransportClient sends: its sender is set to HIGHEST priority and
                    // uploaded with 1 as the second argument. Any other transport is logged as a
                    // warning when the tag is loggable at level 5, which is WARN.
                    if (transport is TransportClient) {
                        val rawEvent = transport.sender.withPriority(priority)
                        TransportRegistry.getInstance().uploader.upload(rawEvent, 1)
                    } else {
                        val logTag = LogTags.tag("ForcedSender")
                        if (Log.isLoggable(logTag, 5)) {
                            Log.w(
                                logTag,
                                String.format(
                                    "Expected instance of `TransportImpl`, got `%s`.",
                                    transport
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                }

                // Releases one count of the latch whether or not the upload succeeded, so a thread
                // waiting on it is not left blocked.
                latch.countDown()
            }
        }
    }
}
