/*
 * Runs a deferred UI action chosen by an integer kind, casting target to the type that kind
 * expects. A null target or one of another type makes the cast throw, and kinds without a branch
 * do nothing. Kind 0 resizes a floating tool container, 3 hides a pen view's low-latency surface,
 * 4 removes a popup menu from layout and 5 marks a long-press helper as vibrating.
 */
package app.ui.actions

import android.view.View
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuContainerLayout
import writing.pen.PenDrawingView
import app.popup.container.LongPressHelper

class SwitchingRunnable(private val kind: Int, private val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as FloatingToolContainer).updateLayoutSize(true)

            2 -> {
                val layout = target as HenaDrawingSurfaceView
                val context = layout.getContext()
                if (context is WritingViewActivity) {
                    val activity: WritingViewActivity = context
                }
            }

            3 -> {
                val view = target as PenDrawingView
                val lowLatencyView = view.lowLatencyView
                // The surface is hidden only when a low-latency view exists and a hide is pending.
                // Otherwise this run leaves it as it is.
                if (lowLatencyView != null && lowLatencyView.hidePending) {
                    lowLatencyView.hideSurface()
                }
            }

            // GONE both hides the menu and frees the space it took up in the layout.
            4 -> (target as PopupObjectMenuContainerLayout).visibility = View.GONE

            5 -> (target as LongPressHelper).vibrating = true
        }
    }
}
