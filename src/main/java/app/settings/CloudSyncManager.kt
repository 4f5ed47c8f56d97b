package app.settings

import android.content.Context
import android.util.ArrayMap
import app.cloudsync.ConnectAction
import app.cloudsync.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/** The cloud sync state as the sync settings panel reads it. */
object CloudSyncManager {

    /**
     * Observers of account connection and disconnection, by key. They are the sync client's
     * listeners: started when a connection is made, stopped on disconnect.
     */
    val cloudAccountSwitchingAndProcessObservers: ArrayMap<Any, Any> get() = FeatureFlags.syncTasks

    val googleDriveSync: GoogleDriveSync = GoogleDriveSync()

    class GoogleDriveSync {
        val googleDriveAccountService: GoogleDriveAccountService = GoogleDriveAccountService()
    }

    class GoogleDriveAccountService {
        fun isGoogleSignedIn(): Boolean = FeatureFlags.isCloudEnabled()

        /** The signed-in account as shown in the panel (its e-mail address). */
        fun profileDisplayName(): String? = FeatureFlags.cloudProvider.getUserAccount()
    }

    /**
     * Looks up the name of the Drive folder that sync watches. Exactly one callback runs: the
     * name, the error, or a timeout (-408) once [timeoutMilliseconds] have passed without answer.
     */
    fun getWatchingFolderNameAsync(
        context: Context,
        onSuccess: (String) -> Unit,
        onError: (Int, String) -> Unit,
        timeoutMilliseconds: Long
    ) {
        val answered = AtomicBoolean(false)
        ConnectAction(context, { name ->
            if (answered.compareAndSet(false, true)) onSuccess(name)
        }, { code, message ->
            if (answered.compareAndSet(false, true)) onError(code, message ?: "")
        }).invoke()
        CoroutineScope(Dispatchers.IO).launch {
            delay(timeoutMilliseconds)
            if (answered.compareAndSet(false, true)) onError(-408, "timeout")
        }
    }
}
