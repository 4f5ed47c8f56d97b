package app.belradex

import android.graphics.PointF

/**
 * Events of the side page list that the editor acts on: a page dragged out of the list can be
 * dropped on the main view or on a popup note shown beside it. The second group are the names the
 * side navigation fragment calls, each standing for one of the first.
 */
interface SideNavigationListener {
    /** Gives the popup note and the main view their roles as drop targets. */
    fun onSplitViewEntered()

    fun onEmptyPopupRequested()

    /** A page is being dragged over the editor: it becomes the pending move. */
    fun onPageMoveRequested(pageIndex: Int, pos: PointF, docKey: String)

    fun onPopupNoteCloseRequested()

    /** Closes the popup note and clears both views' drop roles. */
    fun resetSideNavigation()

    fun onDragStarted() = onSplitViewEntered()

    fun onDragOver(position: Int, coords: PointF, docId: String) = onPageMoveRequested(position, coords, docId)

    fun onDragCancelled() = onPopupNoteCloseRequested()

    fun onDragFinished() = resetSideNavigation()

    /** A move the free version does not allow: the empty popup note is offered instead. */
    fun onMoveRejected() = onEmptyPopupRequested()
}
