// Kept out of the build (excluded-sources.txt): a kind of SwitchingClickListener that no view is
// bound with, and whose handler (a click helper of the smoothing settings) exists nowhere in the
// tree; SwitchingClickListener keeps the kind the floating toolbar uses.
package app.ui.actions

import android.view.View
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen.SmoothPenCorrectionConfigLayout

/** The unreached kind of [SwitchingClickListener], as it stood in it. */
class SwitchingClickListenerOtherParts(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            1 -> SmoothPenCorrectionConfigLayout.handleClick(target as SmoothPenCorrectionConfigLayout)
        }
    }
}
