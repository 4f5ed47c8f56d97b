package app.menu

import android.view.View
import android.view.ViewGroup

/** Maps a view to an iterator over its children, or to null when the view is not a [ViewGroup]. */
object ViewGroupFilter : (View) -> ViewGroupIterator? {

    /**
     * Returns null for leaf views so traversal stops there.
     */
    override fun invoke(v: View): ViewGroupIterator? {
        val g = if (v is ViewGroup) v else null
        return if (g != null) ViewGroupIterator(g) else null
    }
}
