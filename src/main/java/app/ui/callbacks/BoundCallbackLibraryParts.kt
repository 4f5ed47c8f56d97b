// Kept out of the build (excluded-sources.txt): the Firebase Remote Config and datatransport callbacks
// that the shrinker merged into BoundCallback. They compile only against those libraries' internals,
// which no registry serves; BoundCallback keeps the pen toolbar's swipe-menu callback.
package app.ui.callbacks

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.remoteconfig.internal.d_2
import ff.s_2
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Date

/** The library callbacks of [BoundCallback], as they stood in it. */
class BoundCallbackLibraryParts(val firstArg: Any, val secondArg: Any) : nf.b_2.a_2<Any?>, mf.q_2.a_2<Any?, Any?>, Continuation<Any?, Any?> {
    /**
     * Hands secondArg, as the items, to the c.K of firstArg and returns null. Each method casts
     * both constructor arguments its own way, so an instance suits only the interface it was built
     * for; calling the others throws ClassCastException.
     */
    override fun execute(): Any? {
        val target = firstArg as lf.h_2
        val items = secondArg as Iterable<Nothing>
        target.c.K(items)
        return null
    }
    override fun apply(o: Any?): Any?{
        val pointPicker = firstArg as mf.q_2
        val cancelListener = secondArg as s_2
        val database = o as SQLiteDatabase
        val limit = pointPicker.d
        // Gathers up to limit.c() entries for cancelListener, then tops up from each other value
        // of cf.e_2; with a limit of 100 and 60 found first, the next value may add at most 40.
        val list = pointPicker.x(
            database,
            cancelListener,
            limit.c()
        )
        for (priority in cf.e_2.values()) {
            if (priority != cancelListener.d()) {
                val remaining = limit.c() - list.size
                if (remaining <= 0) {
                    break
                }
                list.addAll(
                    pointPicker.x(
                        database,
                        cancelListener.e(priority), remaining
                    )
                )
            }
        }
        val map = HashMap<Any, Any>()
        // Builds a selection such as event_id IN (4,7,9) from each entry's b(), with a comma
        // between all but the last.
        val builder = StringBuilder("event_id IN (")
        for (i in list.indices) {
            builder.append((list[i] as mf.i_2).b())
            if (i < list.size - 1) {
                builder.append(',')
            }
        }
        val query = database.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            builder.append(')').toString(),
            null as Array<String?>?,
            null as String?,
            null as String?,
            null as String?
        )
        // The loop below looks map up by each entry's b(), taking its values as sets of mf.q_2.b_2
        // pairs.
        mf.q_2.D(query, m0.m0_2(12, map))
        // Attach the loaded metadata to every event that has some.
        val iterator = list.listIterator()
        while (iterator.hasNext()) {
            val item = iterator.next() as mf.i_2
            if (!map.containsKey(item.b())) {
                continue
            }
            // Entries with metadata are rebuilt: a builder from item.a().i() gets every pair
            // added, and the list slot is replaced in place with a new mf.b_2 keeping b() and c().
            val builderA = item.a().i()
            val entryIterator = (map[item.b()] as Set<mf.q_2.b_2>).iterator()
            while (entryIterator.hasNext()) {
                val entry = entryIterator.next()
                builderA.a(entry.a, entry.b)
            }
            iterator.set(mf.b_2(item.b(), item.c(), builderA.b()))
        }
        return list
    }
    /**
     * Works on the connection task in secondArg, not on the task passed in; a failed connection
     * task becomes an IOException, which is logged, so it ends in the finally block like any other
     * outcome.
     */
    override fun then(task: Task<Any?>): Any? {
        val client = firstArg as d_2
        val connectionTask = secondArg as Task<*>
        var httpURLConnection: HttpURLConnection? = null
        var responseCode: Int? = null
        try {
            if (connectionTask.isSuccessful) {
                // client.b is true while a connection is open and is reset to false in the finally
                // block, both under the client's lock.
                synchronized(client) {
                    client.b = true
                }
                httpURLConnection = connectionTask.result as HttpURLConnection
                responseCode = httpURLConnection.responseCode
                if (responseCode == 200) {
                    synchronized(client) {
                        client.c = 8
                    }
                    val metadata = client.o
                    metadata.d(0, com.google.firebase.remoteconfig.internal.c_2.f)
                    client.i(httpURLConnection).c()
                }
            } else {
                throw IOException(connectionTask.exception)
            }
        } catch (e: IOException) {
            Log.d("FirebaseRemoteConfig", "Exception connecting to real-time RC backend. Retrying the connection...", e)
        } finally {
            // The connection is always released; then either an error is reported or a reconnect is scheduled.
            d_2.b(httpURLConnection)
            synchronized(client) {
                client.b = false
            }
            // With no response code read, as after a failed connection task, the current time goes
            // to client.j and then client.g is called.
            val retryable = responseCode == null || d_2.c(responseCode)
            if (retryable) {
                val currentTimeMillis = System.currentTimeMillis()
                client.j(Date(currentTimeMillis))
            }
            if (!retryable && responseCode != 200) {
                // A code other than 200 that d_2.c rejects, say 404, reports this message with 404
                // filled in; for 403 the text read from the error stream is sent instead.
                val defaultMessage = String.format("Unable to connect to the server. Try again in a few minutes. HTTP status code: %d", responseCode)
                var message: String = defaultMessage
                if (responseCode == 403) {
                    message = d_2.e(httpURLConnection!!.errorStream)
                }
                client.f(xj.h_2(responseCode!!, message, 0))
            } else {
                client.g()
            }
        }
        return Tasks.forResult(null as Void?)
    }
}
