/*
 * Click handler that sets the layout's playback speed according to a position given when it is
 * created.
 */
package app.recording.listener

import android.view.View

import com.belvirix.flexcilnote.recording.ui.AudioSpeedListLayout

/**
 * Position 0 selects 0.75x playback speed, any other position 2x.
 */
class AudioSpeedQuarterClickListener(
        private val layout: AudioSpeedListLayout,
        private val position: Int,
) : View.OnClickListener {
    /**
     * The view argument is unused; every click applies the same speed for this instance.
     */
    override fun onClick(v: View?) {
        when (position) {
            0 -> layout.setSpeed(0.75f)
            else -> layout.setSpeed(2.0f)
        }
    }
}
