// Kept out of the build (excluded-sources.txt): the Firebase Crashlytics, Analytics interop, Remote Config
// and sessions callbacks that the shrinker merged into MenuActionHandler. They compile only against those
// libraries' internals, which no registry serves; MenuActionHandler keeps the app's swipe-menu callbacks.
package app.menu

import analytics.EventLogger
import android.os.Bundle
import apiholders.ComponentApiHolder
import componentapi.ComponentApi
import deferred.DeferredValue
import deferred.ValueProvider
import interop.AnalyticsProxy
import logging.DebugFlags
import java.io.File
import reports.QueuedReport
import sessions.SessionEvent
import sessions.SessionEvents
import suppliers.ValueSupplier
import tasks.SuccessTaskContinuation
import tasks.Task
import tasks.TaskContinuation
import tasks.TaskFactory
import transport.PayloadTransformer

/** The library callbacks of [MenuActionHandler], as they stood in it. */
class MenuActionHandlerLibraryParts(val target: Any) : ValueSupplier, EventLogger, TaskContinuation<Any?, Any?>,
    DeferredValue.Handler<Any?>, SuccessTaskContinuation<Any?, Any?>, PayloadTransformer<SessionEvent, ByteArray> {

    /**
     * Passes the bundle unchanged to the proxy's current event logger; target must be an
     * AnalyticsProxy.
     */
    override fun forwardBundle(bundle: Bundle) {
        (target as AnalyticsProxy).eventLogger.forwardBundle(bundle)
    }

    /**
     * The session event is encoded to a JSON string, logged at debug level, then sent as its UTF-8
     * bytes.
     */
    override fun apply(t: SessionEvent): ByteArray {
        val json = SessionEvents.SESSION_EVENT_ENCODER.encode(t)
        Log.d("EventGDTLogger", "Session Event: $json")
        val charset = Charsets.UTF_8
        return json.toByteArray(charset)
    }

    /**
     * Stores the provided ComponentApi in the holder's reference, replacing any earlier one.
     */
    override fun onProviderReady(event: ValueProvider<Any?>) {
        val holder = target as ComponentApiHolder
        val listener = event.get() as ComponentApi
        holder.reference.set(listener)
    }
    /**
     * Ignores t and returns a task already completed with target as its result.
     */
    override fun fetchRemoteConfig(t: Any?): Task<Any?> {
        val response = target as com.google.firebase.remoteconfig.internal.b_2.a_2
        return TaskFactory.forResult(response)
    }

    /**
     * Returns true only when the report was enqueued; false logs the task's exception.
     */
    override fun onTaskComplete(task: Task<Any?>): Any? {
        if (task.isSuccessful) {
            val report = task.result as QueuedReport
            DebugFlags.DEFAULT.debug("Crashlytics report successfully enqueued to DataTransport: " + report.identifier)
            val reportFile: File = report.reportFile
            // The report file is deleted only after a successful enqueue; a failed delete logs a
            // warning but still returns true.
            if (reportFile.delete()) {
                DebugFlags.DEFAULT.debug("Deleted report file: " + reportFile.path)
            } else {
                DebugFlags.DEFAULT.warn("Crashlytics could not delete report file: " + reportFile.path, null)
            }
            return true
        } else {
            Log.w("FirebaseCrashlytics", "Crashlytics report could not be enqueued to DataTransport", task.exception)
            return false
        }
    }
}
