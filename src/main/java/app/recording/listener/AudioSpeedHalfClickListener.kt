/*
 * Click handler applying a playback speed to the layout, chosen by the position fixed at
 * construction.
 */
package app.recording.listener

import android.view.View

import com.belvirix.flexcilnote.recording.ui.AudioSpeedListLayout

/**
 * Position 0 selects 0.5x playback speed, any other position 1.5x.
 */
class AudioSpeedHalfClickListener(
        private val layout: AudioSpeedListLayout,
        private val position: Int,
) : View.OnClickListener {
    /**
     * The clicked view is ignored; only the stored position matters.
     */
    override fun onClick(v: View?) {
        when (position) {
            0 -> layout.setSpeed(0.5f)
            else -> layout.setSpeed(1.5f)
        }
    }
}
