/*
 * Forwards side-navigation events to the writing fragment of the WritingViewActivity behind
 * layout.context. Each method resolves the fragment again and does nothing when the context or
 * fragment is absent. Entering split view tags the popup note view as POPUPVIEW and the main PDF
 * view as MAINVIEW; resetSideNavigation hides the popup note and sets both back to NONE.
 */
package app.belradex

import android.graphics.PointF
import common.ActionCallback
import app.popup.listener.NavigationViewType
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.WritingFragment
import com.belvirix.flexcilnote.writingView.belradex.SideContentContainerLayout

internal class SideNavigationCallback(val layout: SideContentContainerLayout) : SideNavigationListener {

    override fun onSplitViewEntered() {
        val fragment = (layout.context as? WritingViewActivity)?.writingFragment
        fragment?.popupNotePdfView?.setSideNavigationViewType(NavigationViewType.POPUPVIEW)
        fragment?.pdfView?.setSideNavigationViewType(NavigationViewType.MAINVIEW)
    }

    override fun onEmptyPopupRequested() {
        // Returns when the context is not a WritingViewActivity; the callback's onFinished does
        // nothing.
        val writingViewActivity = layout.context as? WritingViewActivity ?: return
        writingViewActivity.showEmptyPopupNote(
                object : ActionCallback {
                    override fun onFinished() {}
                })
    }

    override fun onPageMoveRequested(pageIndex: Int, pos: PointF, docKey: String) {
        val fragment = (layout.context as? WritingViewActivity)?.writingFragment
        if (fragment != null) {
            // The pending move is stored before both drag listeners are installed on the main PDF
            // view: one keyed by docKey alone, the other by page index and point.
            fragment.pendingPageMove =
                    WritingFragment.SideNavigationPageMoveItem(docKey, pageIndex, pos)
            fragment.pdfView?.setDragPopupListener(fragment.SidePageDragListener(docKey))
            fragment.pdfView?.setDragListener(fragment.SidePopupDragListener(pageIndex, pos))
        }
    }

    override fun onPopupNoteCloseRequested() {
        val fragment = (layout.context as? WritingViewActivity)?.writingFragment
        // The comparison with true also covers a null fragment or view, so the popup note is
        // hidden only when its view exists and is active.
        if (fragment?.popupNotePdfView?.isActive == true) {
            fragment.popupNoteContainer?.hidePopup()
        }
    }

    override fun resetSideNavigation() {
        val fragment = (layout.context as? WritingViewActivity)?.writingFragment
        // Hides the popup note regardless of whether it is active.
        fragment?.popupNoteContainer?.hidePopup()
        fragment?.popupNotePdfView?.setSideNavigationViewType(NavigationViewType.NONE)
        fragment?.pdfView?.setSideNavigationViewType(NavigationViewType.NONE)
    }
}
