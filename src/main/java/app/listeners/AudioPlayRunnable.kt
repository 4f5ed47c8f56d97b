/*
 * Runnable for the audio controller, chosen by actionType: 0 refreshes screen metrics from the
 * controller's context and then lays out the controls, and other values report completion and
 * refresh the buttons.
 */
package app.listeners

import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayController
import app.control.ViewMetrics

class AudioPlayRunnable(
    private val controller: AudioPlayController,
    private val actionType: Int
) : Runnable {

    override fun run() {
        val controller = controller
        when (actionType) {
            0 -> {
                ViewMetrics.updateScreenMetrics(controller.context)
                controller.updateControlLayout()
            }
            else -> {
                controller.listener?.onPlayCompleted()
                controller.updateButtonStates()
            }
        }
    }
}
