/*
 * Shows the side-panel annotation menu in the writing activity's shared balloon container,
 * anchored at the tapped view's on-screen rectangle. showPopup keeps that container in popup, so
 * closePopup acts only after a showPopup call has found one. Menu taps reach the caller through
 * onExecuteAction and onWillClose.
 */
package app.belradex

import android.graphics.Rect
import android.view.View
import app.control.DrawingResources
import app.control.ViewMetrics
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.AnnotationPopupMenuLayout
import com.belvirix.flexcilnote.writingView.belradex.SideContentContainerLayout

internal class AnnotationPopupController(val layout: SideContentContainerLayout) :
        BallonPopupMenuHandler {

    var popup: BallonPopupContainer? = null

    override fun hidePopup() {}

    override fun closePopup() {
        popup?.close()
    }

    override fun showPopup( view: View, onExecuteAction: (Int) -> Unit, onWillClose: () -> Unit ) {
        val pos = Rect()
        // pos serves both as the exclusion area passed to inflation and as the anchor passed to
        // show.
        view.getGlobalVisibleRect(pos)

        val ballon = (layout.context as? WritingViewActivity)?.ballonPopupContainer

        // Set before inflating, so even if the cast fails and the method returns, closePopup still
        // closes this container.
        popup = ballon
        val popupMenu =
                popup?.inflateWithExclusion(
                        view,
                        pos,
                        R.layout.ballon_side_annotation_popupmenu_layout,
                        ViewMetrics.screenSize
                ) as? AnnotationPopupMenuLayout ?: return
        // Unlike the other menus, this one is shown with dim off. It is set after inflating,
        // since inflating resets the backdrop to the dimmed colour.
        popup?.hideDim = true
        popup?.invalidate()

        popupMenu.setOnItemClickListener(
                object : AnnotationPopupMenuLayout.OnItemClickListener {
                    override fun onDeleteRequested() {
                        // Delete is action 0 here, while the bookmark and outline menus send 0 for
                        // edit and 1 for delete.
                        onExecuteAction(0)
                    }
                    override fun onDismissed() {
                        onWillClose()
                    }
                }
        )

        popup?.show(pos, popupMenu, DrawingResources.annotationPopupMenuSize, true)
    }
}
