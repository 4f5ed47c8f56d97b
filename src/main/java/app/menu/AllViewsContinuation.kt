package app.menu

import android.view.View
import android.view.ViewGroup
import kotlin.sequences.SequenceScope

/** Yields [view] and then, for a [ViewGroup], all of its descendants. */
suspend inline fun SequenceScope<View>.yieldAllViews(view: View) {
    yield(view)
    // Descendants are walked through the filter, so only view groups are expanded further.
    if (view is ViewGroup) yieldAll(DescendantIterator(ViewGroupIterator(view), ViewGroupFilter))
}
