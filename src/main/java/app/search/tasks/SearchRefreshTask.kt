/*
 * Runnable with two modes: mode 0 tells the result adapter that all its data changed, and any
 * other mode only calls refreshStatus on the layout.
 */
package app.search.tasks

import com.belvirix.flexcilnote.writingView.belradex.search.SearchContainerLayout

class SearchRefreshTask(
    private val layout: SearchContainerLayout,
    private val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                layout.resultListAdapter?.notifyDataSetChanged()
            }

            else -> {
                layout.refreshStatus()
            }
        }
    }
}
