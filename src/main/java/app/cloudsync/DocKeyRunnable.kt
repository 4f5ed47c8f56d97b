package app.cloudsync

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import sync.SyncCallback
import kotlin.coroutines.resume

/**
 * One sync run: reaches the app's folder on the signed-in Drive with a fresh access token, then
 * reports the end to [observer] and [callback]. Launched by FeatureFlags.requestSync.
 */
class DocKeyRunnable(
    private val context: Context,
    private val log: String,
    private val callback: SyncCallback?,
    private val observer: CloudSyncObserver?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without an account the request waits until sync becomes possible again.
        if (!FeatureFlags.isCloudEnabled()) {
            FeatureFlags.isSyncPending = true
            callback?.onSyncUICompleted(false)
            return
        }
        observer?.onBegin()
        val success = suspendCancellableCoroutine { cont ->
            FeatureFlags.cloudProvider.requestWithToken(
                context,
                { _ -> if (cont.isActive) cont.resume(true) },
                { code, message ->
                    Log.d("sync", "$log failed: $code $message")
                    if (cont.isActive) cont.resume(false)
                },
                { if (cont.isActive) cont.resume(false) }
            )
        }
        observer?.onEnd()
        callback?.onSyncUICompleted(success)
    }
}
