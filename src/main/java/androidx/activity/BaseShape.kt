/*
 * Provides a saved-state entry holding a NavHostFragment's graph id. Every kind value takes the
 * same branch, and a zero id yields the shared empty Bundle instead of a keyed entry.
 */
package androidx.activity

import android.os.Bundle
import androidx.savedstate.SavedStateRegistry
import androidx.navigation.fragment.NavHostFragment
import androidx.core.os.bundleOf

class BaseShape(
    @JvmField val kind: Int,
    @JvmField val source: Any?,
) : SavedStateRegistry.SavedStateProvider {

    override fun saveState(): Bundle {
        return when (kind) {
            else -> {
                // Throws ClassCastException if source is not a NavHostFragment.
                val fragment = source as NavHostFragment
                val graphId = fragment.c
                // Zero counts as no graph id, so nothing is stored under the key.
                if (graphId != 0) {
                    bundleOf(
                        kotlin.Pair("android-support-nav:fragment:graphId", graphId),
                    )
                } else {
                    Bundle.EMPTY
                }
            }
        }
    }
}
