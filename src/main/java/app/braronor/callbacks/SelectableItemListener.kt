package app.braronor.callbacks

import android.view.View

/** Touch actions of a page thumbnail in the page manager. */
interface SelectableItemListener {
    /** A tap; returns whether it was handled. */
    fun isSelectable(): Boolean

    /** A long press on the thumbnail view. */
    fun onViewClick(view: View)
}
