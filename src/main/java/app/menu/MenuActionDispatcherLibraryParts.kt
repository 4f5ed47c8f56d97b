// Kept out of the build (excluded-sources.txt): the Firebase Crashlytics, Analytics interop and
// datatransport callbacks that the shrinker merged into MenuActionDispatcher. They compile only against
// those libraries' internals, which no registry serves; MenuActionDispatcher keeps the app's callbacks.
package app.menu

import analytics.ConnectorEventLogger
import analytics.HandlerRegistry
import analytics.TimedEventLogger
import android.database.Cursor
import android.util.Log
import apiholders.InteropApiHolder
import connector.AnalyticsConnector
import deferred.DeferredValue
import deferred.ValueProvider
import eventstore.LogEventStore
import eventstore.StoreOperation
import guard.SyncGuard
import handlers.EventHandler
import interop.AnalyticsProxy
import interop.ConnectorListener
import interopapi.InteropApi
import java.util.concurrent.TimeUnit
import logging.DebugFlags
import scheduling.ThumbnailController
import signals.CallbackSignal
import suppliers.ValueSupplier
import tasks.CompletionTask
import tasks.Task
import tasks.TaskContinuation

/** The library callbacks of [MenuActionDispatcher], as they stood in it. */
class MenuActionDispatcherLibraryParts(val menuType: Int, val target: Any) : CallbackSignal.Listener, ValueSupplier,
    SyncGuard.CompletionListener<Any?>, LogEventStore.DatabaseFunction<Any?, Any?>, DeferredValue.Handler<Any?>,
    TaskContinuation<Any?, Any?> {

    /**
     * Throws ClassCastException when target is not of that type.
     */
    override fun notifyCallback() {
        (target as androidx.fragment.app.q0_2.b_2).a()
    }

    /**
     * Always returns null; only the side effects on the database or the map count.
     */
    override fun apply(input: Any?): Any? {
        // With code 11 the input is a database: every row of log_event_dropped is deleted, then
        // the upload time is set to the store's clock reading, in that order.
        if (menuType == 11) {
            val transport = target as LogEventStore
            val db = input as SQLiteDatabase
            db.compileStatement("DELETE FROM log_event_dropped").execute()
            db.compileStatement(
                "UPDATE global_log_event_state SET last_metrics_upload_ms=" + transport.clock.getTime()
            ).execute()
        } else {
            // Any other code treats target as a map from a long key to a set of metadata and input
            // as a cursor.
            @Suppress("UNCHECKED_CAST")
            val results = target as MutableMap<Long, MutableSet<LogEventStore.Metadata>>
            val cursor = input as Cursor
            // Reads until moveToNext returns false, so an empty cursor leaves the map unchanged;
            // column 0 is the key and columns 1 and 2 build the metadata.
            while (cursor.moveToNext()) {
                val key = cursor.getLong(0)
                // A key seen again adds to the set already stored for it instead of replacing it.
                val entry = results.getOrPut(key) { HashSet() }
                entry.add(LogEventStore.Metadata(cursor.getString(1), cursor.getString(2)))
            }
        }
        return null
    }

    /**
     * Code 13 registers an analytics listener; any other code only stores the provided InteropApi
     * in the holder's reference.
     */
    override fun onProviderReady(event: ValueProvider<Any?>) {
        if (menuType == 13) {
            val holder = target as AnalyticsProxy
            DebugFlags.DEFAULT.debug("AnalyticsConnector now available.")
            val connector = event.get() as AnalyticsConnector
            val bridge = ConnectorEventLogger(connector)
            val listener = ConnectorListener()
            // Registration is tried under the "clx" origin first; a null handle means it failed.
            val handle = connector.registerListener("clx", listener)
            var activeHandle = handle
            if (handle == null) {
                if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                    Log.d("FirebaseCrashlytics", "Could not register AnalyticsConnectorListener with Crashlytics origin.", null)
                }
                // Only after the first attempt fails is "crash" tried; a non-null result there
                // logs a warning.
                val fallback = connector.registerListener("crash", listener)
                activeHandle = fallback
                if (fallback != null) {
                    Log.w("FirebaseCrashlytics", "A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.", null)
                }
            }
            // When both attempts return null nothing is wired and only a warning is logged.
            if (activeHandle != null) {
                DebugFlags.DEFAULT.debug("Registered Firebase Analytics listener.")
                val set = HandlerRegistry()
                val executor = TimedEventLogger(bridge, TimeUnit.MILLISECONDS)
                // Under the holder's lock, the pending handlers are copied into the new registry,
                // and the same registry and logger go to both listener and holder, so neither sees
                // a half-set state.
                synchronized(holder) {
                    @Suppress("UNCHECKED_CAST")
                    for (item in holder.pendingHandlers as java.util.ArrayList<EventHandler>) {
                        set.register(item)
                    }
                    listener.handlerRegistry = set
                    listener.eventLogger = executor
                    holder.handlerRegistry = set
                    holder.eventLogger = executor
                }
            } else {
                DebugFlags.DEFAULT.warn("Could not register Firebase Analytics listener; a listener is already registered.", null)
            }
        } else {
            val holder = target as InteropApiHolder
            val listener = event.get() as InteropApi
            holder.reference.set(listener)
        }
    }

    /**
     * Code 8 returns whatever the StoreOperation gives; any other code loads every item of the
     * thumbnail source, schedules each one, and returns null.
     */
    override fun execute(): Any? {
        if (menuType == 8) {
            return (target as StoreOperation).perform()
        }
        val controller = target as ThumbnailController
        for (item in controller.source.loadAll()) {
            controller.scheduler.schedule(item, 1)
        }
        return null
    }

    /**
     * Copies the task's outcome into the completion callback: a result on success, else the
     * exception.
     */
    override fun onTaskComplete(task: Task<Any?>): Any? {
        @Suppress("UNCHECKED_CAST")
        val callback = target as CompletionTask<Any?>
        if (task.isSuccessful) {
            callback.setResult(task.result)
        } else if (task.exception != null) {
            callback.setException(task.exception)
        }
        return null
    }
}
