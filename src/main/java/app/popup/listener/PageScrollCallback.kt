/*
 * Links a scroll guard to the side navigation fragment for one page position. lock and unlock set
 * the fragment's scrollLocked flag, and a change to the page list marks the next position for its
 * bind animation.
 */
package app.popup.listener

import app.belradex.ScrollGuard
import com.belvirix.flexcilnote.activities.WritingViewActivity

class PageScrollCallback(
    private val owner: SideNavigationFragment,
    private val position: Int
) : ScrollGuard {
    override fun notifyPagesChanged() {
        owner.navAdapter!!.pendingPosition = position + 1
    }

    override fun unlock() {
        owner.scrollLocked = false
    }
    override fun lock() {
        owner.scrollLocked = true
    }

    override fun notifyPageChanged() {
        val act = owner.context as? WritingViewActivity
        val total = act?.documentSession?.getPageCount() ?: 0
        val pos = position
        // 0..<total excludes total, so an empty document or an out-of-range position does nothing,
        // and an item only rebinds while its holder exists.
        if (pos in 0..<total) {
            owner.navRecyclerView
                ?.findViewHolderForAdapterPosition(pos)
                ?.let {
                    owner.navAdapter?.notifyItemChanged(pos)
                }
        }
    }
}
