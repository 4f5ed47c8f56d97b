package app.ui.actions

import android.view.View
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen.SmoothPenCorrectionConfigLayout

class SwitchingClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        // kind picks the action and target must be of the matching type, or the cast throws
        // ClassCastException.
        when (kind) {
            0 -> (target as FloatingToolContainer).listener?.onToolButtonClick()

            1 -> SmoothPenCorrectionConfigLayout.handleClick(target as SmoothPenCorrectionConfigLayout)

        }
    }
}
