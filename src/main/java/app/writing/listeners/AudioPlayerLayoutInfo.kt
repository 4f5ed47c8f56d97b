/*
 * Computes a vertical offset in pixels from the full-screen flag, the laser view mode and, when
 * the audio player shows, the height of its weakly held bounds rectangle.
 */
package app.writing.listeners

import android.graphics.Rect
import app.control.ViewMetrics
import app.filemanager.option.ViewMode
import app.settings.ConfigManager
import java.lang.ref.WeakReference

class AudioPlayerLayoutInfo(val isFullScreen: Boolean,
                            val isAudioPlayerShowing: Boolean?,
                            val audioPlayerRect: WeakReference<Rect>) {
    fun getTotalOffset(): Int {
        var offset = 0
        if (!isFullScreen && ConfigManager.getLaserMode() != ViewMode.FULL) {
            offset += ViewMetrics.scaleByDensity(33)
        }

        // A cleared reference yields 0 for both edges, so it adds nothing; a null flag counts as
        // not showing.
        if (isAudioPlayerShowing == true) {
            val top = audioPlayerRect.get()?.top ?: 0
            offset += (audioPlayerRect.get()?.bottom ?: 0) - top
        }
        return offset
    }
}
