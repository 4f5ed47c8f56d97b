/*
 * Runnable that updates the side menu adapter's selection. Mode 0 selects position and redraws
 * that row. Any other mode first clears the selected view, then records position as selected
 * without a redraw.
 */
package belradex

import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment

class AnnotationRefreshRunnable(
    private val owner: AnnotationSidemenuFragment,
    private val position: Int,
    private val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                owner.adapter?.let { adapter ->
                    adapter.selectedPosition = position
                    adapter.notifyItemChanged(position)
                }
            }
            else -> {
                owner.adapter?.let { adapter ->
                    adapter.selectedView?.isSelected = false
                    adapter.selectedView = null
                    // This -1 reset is overwritten by position just below whenever the adapter is
                    // non-null.
                    adapter.selectedPosition = -1
                }
                if (owner.adapter != null) {
                    owner.adapter?.selectedPosition = position
                }
            }
        }
    }
}
