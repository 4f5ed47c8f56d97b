package app.cloudsync

import android.content.Context

/**
 * The cloud-sync state the screens ask about; the work itself is in CloudSyncClient.kt.
 */
object FeatureFlags {
    /** A sync was asked for while it could not run; it is run once sync is possible again. */
    @JvmField
    var isSyncPending: Boolean = false

    fun isEnabled(): Boolean = isCloudEnabled()

    fun isSyncAvailable(): Boolean = isCloudEnabled()

    /** Marks whether the cloud copy is being overwritten; clearing it also clears the host's flag. */
    fun setOverwriting(context: Context, isOverwritten: Boolean) {
        overwriting = isOverwritten
        setSyncIsOverwritting(context, isOverwritten)
    }
}
