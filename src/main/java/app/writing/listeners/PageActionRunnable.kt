/*
 * Performs one of two WritingFragment layout updates, picked by the constructor that built it:
 * (value, fragment) sets kind 0 and (fragment, value) sets kind 1. Kind 0 toggles the divider and
 * overlay views and shows the popup container and gripper, then refreshes the annotation view and
 * the split popup layout. Kind 1 resets the popup note PDF view and moves it to page value.
 */
package app.writing.listeners

import com.belvirix.flexcilnote.writingView.WritingFragment
import util.ListUtils as ArrayUtils
import android.view.View

class PageActionRunnable : Runnable {
    val kind: Int
    val value: Int
    val fragment: WritingFragment

    constructor(value: Int, fragment: WritingFragment) {
        kind = 0
        this.value = value
        this.fragment = fragment
    }

    constructor(fragment: WritingFragment, value: Int) {
        kind = 1
        this.fragment = fragment
        this.value = value
    }

    override fun run() {
        val fragment = fragment
        val value = value
        when (kind) {
            0 -> {
                // Value 1 shows the divider and hides the overlay, and any other value does the
                // reverse. Both views must be non-null, as !! throws otherwise.
                if (value == 1) {
                    fragment.dividerView!!.visibility = View.VISIBLE
                    fragment.overlayView!!.visibility = View.GONE
                    if (fragment.popupNoteContainer != null) fragment.popupNoteContainer?.visibility = View.VISIBLE
                    val gripper = fragment.gripperHandle
                    gripper?.visibility = View.VISIBLE
                } else {
                    fragment.overlayView!!.visibility = View.VISIBLE
                    fragment.dividerView!!.visibility = View.GONE
                    if (fragment.popupNoteContainer != null) fragment.popupNoteContainer?.visibility = View.VISIBLE
                    val gripper = fragment.gripperHandle
                    gripper?.visibility = View.VISIBLE
                }
                val pdfView = fragment.pdfView
                // Null when there is no PDF view or it has no displayed page index list.
                val currentPage = pdfView?.displayPageIndexes?.let { pages ->
                    ArrayUtils.firstOrNull(pages)
                }
                fragment.updateAnnotationView(currentPage)
                fragment.layoutSplitPopupNote(false)
            }
            else -> {
                fragment.popupNotePdfView?.reset()
                fragment.popupNotePdfView?.moveToPage(value, false)
            }
        }
    }
}
