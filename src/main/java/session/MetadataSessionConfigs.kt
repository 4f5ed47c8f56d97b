/*
 * Reads session settings from the app manifest's meta-data bundle, fetched once when the object is
 * built, through the package manager. Each property returns null when its key is absent, so
 * callers can tell an unset value from a stored false or zero. The restart timeout is stored as
 * whole seconds and turned into a Duration. refresh has nothing to reload, because the bundle is
 * read only once.
 */
package session

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import kotlin.time.Duration.Companion.seconds

internal class MetadataSessionConfigs(context: Context) : SessionConfigProvider {
    /**
     * An app with no meta-data entries gives a null bundle; the empty bundle used instead lets the
     * getters skip null checks.
     */
    private val metadata =
        context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            ?: Bundle.EMPTY

    override val sessionEnabled
        get() =
            if (metadata.containsKey(FLAG_SESSIONS_ENABLED)) {
                metadata.getBoolean(FLAG_SESSIONS_ENABLED)
            } else {
                null
            }

    override val sessionRestartTimeout
        get() =
            if (metadata.containsKey(FLAG_SESSIONS_RESTART_TIMEOUT)) {
                // For example, a stored 30 becomes a 30-second Duration; a value stored with a
                // non-int type reads as 0.
                metadata.getInt(FLAG_SESSIONS_RESTART_TIMEOUT).seconds
            } else {
                null
            }

    override val samplingRate
        get() =
            if (metadata.containsKey(FLAG_SESSIONS_SAMPLE_RATE)) {
                // Bundle.getDouble returns 0.0 when the key maps to a value of another type.
                metadata.getDouble(FLAG_SESSIONS_SAMPLE_RATE)
            } else {
                null
            }

    override suspend fun refresh() {
        // No-op
    }

    private companion object {
        const val FLAG_SESSIONS_ENABLED = "firebase_sessions_enabled"
        const val FLAG_SESSIONS_RESTART_TIMEOUT = "firebase_sessions_sessions_restart_timeout"
        const val FLAG_SESSIONS_SAMPLE_RATE = "firebase_sessions_sampling_rate"
    }
}
