package androidx.activity

import android.os.Bundle
import androidx.lifecycle.a0_2
import androidx.navigation.fragment.NavHostFragment
import i0.BundleUtils

/**
 * kind chooses which source's state is saved and fixes the type source must have.
 */
class BaseShape(
    @JvmField val kind: Int,
    @JvmField val source: Any?,
) : androidx.savedstate.a_2.b_2 {

    override fun a(): Bundle {
        return when (kind) {
            0 -> ComponentActivity.Y(source as ComponentActivity)
            1 -> a0_2.a(source as a0_2)
            else -> {
                val fragment = source as NavHostFragment
                val graphId = fragment.c
                // A graph id of 0 is treated as unset, so an empty bundle is saved rather than
                // storing 0.
                if (graphId != 0) {
                    BundleUtils.bundleOf(
                        kotlin.Pair("android-support-nav:fragment:graphId", graphId),
                    )
                } else {
                    // Bundle.EMPTY is shared and immutable; callers must not add to it.
                    Bundle.EMPTY
                }
            }
        }
    }
}
