/*
 * Handles two playback buttons by actionType: 0 toggles playback through the static
 * togglePlayback, and any other value reports onBufferingEnded to the listener if one is set.
 */
package app.listeners

import android.view.View
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayController

class AudioPlayControlClickListener(
    private val controller: AudioPlayController,
    private val actionType: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        val controller = controller

        when (actionType) {
            0 -> {
                AudioPlayController.togglePlayback(controller)
            }
            else -> {
                controller.listener?.onBufferingEnded()
            }
        }
    }
}
