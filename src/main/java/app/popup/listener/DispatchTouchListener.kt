/*
 * Clears the side navigation fragment's pending scroll callback when a touch starts or ends, and
 * stops its scrollbar being forced hidden; kind 0 selects that behaviour, and any other kind only
 * casts the target to an outline item holder.
 */
package app.popup.listener

import android.view.MotionEvent
import android.view.View
import com.belvirix.flexcilnote.writingView.belradex.outline.OutlineAdapter

// Touch listener shared by the side navigation list and outline items.

class DispatchTouchListener(
    private val kind: Int, private val target: Any
) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        when (kind) {
            0 -> {
                val owner = target as SideNavigationFragment
                when (event?.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                        owner.handler.removeCallbacks(owner.scrollRunnable)
                        owner.navScrollbar?.setScrollForceGone(false)
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touching and
                // scrolling still run.
                return false
            }

            else -> {
                target as OutlineAdapter.OutlineItemViewHolder
                return false
            }
        }
    }
}
