// Kept out of the build (excluded-sources.txt): the Firebase Messaging / Instance ID callbacks that the
// shrinker merged into CallbackDispatcher. They compile only against that library's internals, which no
// registry serves; CallbackDispatcher keeps the app's callbacks.
package callbacks

import android.os.Bundle
import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import result.ResultCallback
import sync.Synchronization
import tasks.RequestHandler
import tasks.TaskResult
import tasks.CompletionTask
import requests.InstanceIdRequest

/** The library callbacks of [CallbackDispatcher], as they stood in it. */
class CallbackDispatcherLibraryParts(val callbackType: Int, val callbacks: Any?) : ResultCallback,
    Synchronization.CompletionListener, RequestHandler {

    override fun execute(): Any? {
        return (callbacks as InstanceIdRequest).perform()
    }

    /**
     * Behaviour depends on callbackType: 6 releases a latch, 7 forwards to a completion task, any
     * other value parses a registration response bundle.
     */
    override fun handleResponse(task: TaskResult): Any? {
        when (callbackType) {
            6 -> {
                val latch = callbacks as CountDownLatch
                latch.countDown()
                return null
            }
            7 -> {
                // Forward the task outcome to the completion task
                val completionTask = callbacks as CompletionTask
                if (task.isSuccessful()) {
                    completionTask.complete(task.getResult())
                } else if (task.getException() != null) {
                    completionTask.fail(task.getException())
                }
                return null
            }
            else -> {
                // A missing bundle is reported the same way as a response with no token and no
                // error.
                var extras = task.getRawResult() as Bundle?
                if (extras == null) {
                    throw IOException("SERVICE_NOT_AVAILABLE")
                }
                // A "registration_id" wins over "unregistered"; either one is returned as the
                // token.
                var token = extras.getString("registration_id")
                if (token == null) {
                    token = extras.getString("unregistered")
                    if (token == null) {
                        val error = extras.getString("error")
                        // "RST" gets its own exception message so a reset can be told apart from
                        // other errors.
                        if ("RST" == error) {
                            throw IOException("INSTANCE_ID_RESET")
                        }
                        if (error != null) {
                            throw IOException(error)
                        }
                        // Reached only when the bundle has no token and no error; the Throwable
                        // records the call stack in the log.
                        Log.w("FirebaseMessaging", "Unexpected response: " + extras, Throwable())
                        throw IOException("SERVICE_NOT_AVAILABLE")
                    }
                }
                return token
            }
        }
    }
}
