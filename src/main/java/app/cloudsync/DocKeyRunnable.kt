package app.cloudsync

import android.content.Context
import android.util.Log
import app.mainui.showFirstSyncDecision
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sync.SyncCallback
import kotlin.coroutines.resume

/**
 * One sync run: [DocumentSync] brings [targetDocKeys] (every document when empty) in step with
 * the app's folder on the signed-in Drive, then the end is reported to [observer] and [callback].
 * Launched by FeatureFlags.requestSync.
 */
class DocKeyRunnable(
    private val context: Context,
    private val log: String,
    private val callback: SyncCallback?,
    private val observer: CloudSyncObserver?,
    private val targetDocKeys: List<*> = emptyList<String>()
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without an account the request waits until sync becomes possible again.
        if (!FeatureFlags.isCloudEnabled()) {
            FeatureFlags.isSyncPending = true
            callback?.onSyncUICompleted(false)
            return
        }
        observer?.onBegin()
        val host = context as? com.belvirix.flexcilnote.MainActivity
        // Off the main thread: the engine walks and writes document files. One run at a time, so
        // two runs never send the same new file twice.
        val success = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { runLock.withLock { DocumentSync(context, FeatureFlags.cloudProvider, FeatureFlags.syncState) { docKey ->
            // Both sides changed: the main screen asks the user; elsewhere both copies stay.
            if (host == null) syncconflict.ConflictChoice.MERGE
            else suspendCancellableCoroutine { cont ->
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                    host.showFirstSyncDecision({ if (cont.isActive) cont.resume(it) }, false)
                }
            }
        }.run(targetDocKeys) } }
        if (!success) Log.d("sync", "$log failed")
        observer?.onEnd()
        callback?.onSyncUICompleted(success)
    }

    private companion object {
        val runLock = Mutex()
    }
}
