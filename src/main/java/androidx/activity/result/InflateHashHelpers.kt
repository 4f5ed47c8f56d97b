package androidx.activity.result

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Two outlined helpers: a layout inflation and one step of a hash code.
 */
object InflateHashHelpers {
    /** Inflates [layoutId] with the inflater of [parent]'s context. */
    @JvmStatic
    fun inflate(parent: ViewGroup, layoutId: Int, root: ViewGroup?, attachToRoot: Boolean): View? =
        LayoutInflater.from(parent.context).inflate(layoutId, root, attachToRoot)

    /** One step of a hash code: (hash + value's hash) * multiplier. */
    @JvmStatic
    fun hashStep(value: Int, hash: Int, multiplier: Int): Int = (hash + Integer.hashCode(value)) * multiplier
}
