/*
 * Opens the side-panel bookmark menu in the writing activity's shared balloon container,
 * positioned at the tapped view's visible rectangle on screen. showPopup stores the container in
 * popup, which hidePopup and closePopup then act on; until a lookup succeeds both do nothing.
 * Edit, delete and dismiss taps become calls to the supplied callbacks.
 */
package app.belradex

import android.graphics.Rect
import android.view.View
import app.control.DrawingResources
import app.control.ViewMetrics
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.BookmarkPopupMenuLayout
import com.belvirix.flexcilnote.writingView.belradex.SideContentContainerLayout

internal class BookmarkPopupController(val layout: SideContentContainerLayout) :
        BallonPopupMenuHandler {

    var popup: BallonPopupContainer? = null

    override fun hidePopup() {
        // Turns the dim backdrop off and redraws, leaving the popup open.
        popup?.hideDim = true
        popup?.invalidate()
    }

    override fun closePopup() {
        popup?.close()
    }

    override fun showPopup(
            view: View,
            onExecuteAction: (Int) -> Unit,
            onWillClose: () -> Unit
    ) {
        val pos = Rect()
        view.getGlobalVisibleRect(pos)

        // Null when the layout's context is not a WritingViewActivity; inflation is then skipped
        // and the method returns.
        val ballon = (layout.context as? WritingViewActivity)?.ballonPopupContainer
        popup = ballon
        val popupMenu =
                ballon?.inflateWithExclusion(
                        view,
                        pos,
                        R.layout.ballon_side_bookmark_popupmenu_layout,
                        ViewMetrics.screenSize
                ) as? BookmarkPopupMenuLayout ?: return

        popupMenu.setOnItemClickListener(
                object : BookmarkPopupMenuLayout.OnItemClickListener {
                    override fun onDeleteRequested() {
                        // Delete is sent as action 1 and edit as action 0.
                        onExecuteAction(1)
                    }
                    override fun onEditRequested() {
                        onExecuteAction(0)
                    }
                    override fun onDismissed() {
                        onWillClose()
                    }
                }
        )

        // Set explicitly because the container is shared: a prior hidePopup, or the annotation
        // menu, leaves hideDim true.
        popup?.hideDim = false
        popup?.invalidate()
        popup?.show(pos, popupMenu, DrawingResources.bookmarkPopupMenuSize, true)
    }
}
