package app.menu

import android.view.View
import android.view.ViewGroup

/** Walks the direct children of [group] in index order; [remove] detaches the last returned child. */
class ViewGroupIterator(private val group: ViewGroup) : MutableIterator<View> {
    private var index = 0

    override fun hasNext(): Boolean = index < group.childCount

    override fun next(): View {
        return group.getChildAt(index++) ?: throw IndexOutOfBoundsException()
    }

    override fun remove() {
        index--
        group.removeViewAt(index)
    }
}
