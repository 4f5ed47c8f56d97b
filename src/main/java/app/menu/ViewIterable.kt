package app.menu

import android.view.View
import android.view.ViewGroup

/** Iterates over the direct children of [group]. */
class ViewIterable(private val group: ViewGroup) : Iterable<View> {
    override fun iterator(): Iterator<View> = ViewGroupIterator(group)
}
