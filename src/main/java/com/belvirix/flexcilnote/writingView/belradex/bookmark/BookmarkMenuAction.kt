/*
 * Handles a choice from a bookmark's long-press popup menu: option 0 or 1 closes the popup, then
 * posts a follow-up runnable for that bookmark position 200 ms later on the pressed row.
 */
package com.belvirix.flexcilnote.writingView.belradex.bookmark

import android.view.View
import app.writing.bookmark.BookmarkDelayRunnable
import app.dispatch2.OffsetRunnable

class BookmarkMenuAction(
    private val menuPosition: Int,
    private val fragment: SideBookmarkFragment,
    private val itemView: View
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        val longClickPos = menuPosition
        // A negative position means no bookmark row is bound, so nothing runs; option values other
        // than 0 and 1 are ignored as well.
        if (longClickPos >= 0) {
            val fragmentRef = fragment
            if (value == 0) {
                fragmentRef.menuListener?.dismiss()
                itemView.postDelayed(OffsetRunnable(longClickPos, 5, fragmentRef), 200)
            } else if (value == 1) {
                fragmentRef.menuListener?.dismiss()
                itemView.postDelayed(BookmarkDelayRunnable(fragmentRef, longClickPos, 1), 200)
            }
        }
    }
}
