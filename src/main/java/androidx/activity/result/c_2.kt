package androidx.activity.result

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * The shrinker's outlined helpers under the short names the callers use.
 */
object c_2 {
    /** Inflates [layoutId] with the inflater of [parent]'s context. */
    @JvmStatic
    fun c(parent: ViewGroup, layoutId: Int, root: ViewGroup?, attachToRoot: Boolean): View? =
        LayoutInflater.from(parent.context).inflate(layoutId, root, attachToRoot)

    /** One step of a hash code: (hash + value's hash) * multiplier. */
    @JvmStatic
    fun b(value: Int, hash: Int, multiplier: Int): Int = (hash + Integer.hashCode(value)) * multiplier
}
