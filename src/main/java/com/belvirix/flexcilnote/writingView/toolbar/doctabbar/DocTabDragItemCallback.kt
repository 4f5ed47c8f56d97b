package com.belvirix.flexcilnote.writingView.toolbar.doctabbar

import com.belvirix.flexcilnote.ui.java.DragItemRecyclerView

/**
 * Every open document tab may be picked up and dropped on; positions past the tab list are not.
 */
class DocTabDragItemCallback(private val layout: DocTabListViewLayout) : DragItemRecyclerView.DragItemCallback {
    override fun canDragItem(position: Int): Boolean = position < layout.itemCount

    override fun canDropItem(position: Int): Boolean = position < layout.itemCount
}
