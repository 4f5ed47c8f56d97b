/*
 * Handles a click according to kind. For kind 0 it asks the target floating tool container's
 * listener to refresh its tools, and other kinds do nothing.
 */
package app.ui.actions

import android.view.View
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer

class SwitchingClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> (target as FloatingToolContainer).floatingToolbarListener?.refreshTools()

        }
    }
}
