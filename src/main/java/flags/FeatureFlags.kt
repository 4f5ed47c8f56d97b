package flags

import android.content.Context
import android.os.Handler
import java.lang.ref.WeakReference

/** Editor-wide switches and the one pending document reload after a page selection. */
object FeatureFlags {
    /** Whether the editor opens documents with its feature set on; read when a document opens. */
    @JvmField
    var enabled: Boolean = true

    /** Holds the reload queued after a page is selected; a new selection replaces it. */
    class ReloadScheduler {
        var contextRef: WeakReference<Context> = WeakReference<Context>(null)
        var handler: Handler? = null
        /** Wait after the last page selection before the document is synced. */
        var delayMillis: Long = 3000L
    }

    @JvmField
    val reloadScheduler = ReloadScheduler()
}
