/*
 * Click handler for the audio player controller, chosen by actionType: 0 toggles the expanded
 * width and stores it in config, and other values work out a track key and offset and pass them to
 * onSeekTo. The seek target comes from the live player when it has an active controller; otherwise
 * the slider fraction is mapped over the playlist's summed durations.
 */
package app.listeners

import android.view.View
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayController
import app.audio.AudioPlayer
import app.settings.ConfigManager

class AudioPlayClickListener(
    private val controller: AudioPlayController,
    private val actionType: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        val controller = controller
        when (actionType) {
            0 -> {
                // A selected expandShrinkButton marks the expanded state. In both branches the
                // config is written before updateButtonStates and the width animation, and
                // onPlayStarted fires only when expanding.
                if (controller.expandShrinkButton?.isSelected == true) {
                    ConfigManager.audioPlayerConfig.setExpanded(false)
                    controller.updateButtonStates()
                    controller.animateWidth(false)
                } else {
                    controller.listener?.onPlayStarted()
                    ConfigManager.audioPlayerConfig.setExpanded(true)
                    controller.updateButtonStates()
                    controller.animateWidth(true)
                }
            }
            else -> {
                var song_key: String? = null
                var offset = 0.0
                if (AudioPlayer.hasActiveController()) {
                    song_key = AudioPlayer.audioKey
                    // The player position is divided by 1000, so 2500 becomes 2.5; a null key with
                    // an active player aborts the seek.
                    offset = AudioPlayer.position.toDouble() / 1000.0
                    if (song_key == null) return
                }
                else {
                    val sliderPosition = controller.playingSlider?.sliderPosition ?: return
                    val playlist = AudioPlayer.playlist ?: return
                    val totalDuration = AudioPlayer.getTotalDuration()
                    // The slider fraction scales the total, e.g. total 300 at slider 0.5 gives
                    // 150.
                    val positionMs = totalDuration * sliderPosition
                    var accumulatedDuration = 0.0

                    // Each item's lastModified is added as its duration until the running sum
                    // passes the target. With 100, 100, 100 and target 150, the second item is
                    // chosen with offset 50. The test is strict, so a target equal to the full
                    // total matches no item.
                    for (i in playlist.indices) {
                        val item = playlist[i]
                        val itemDuration = item.lastModified
                        if (accumulatedDuration + itemDuration > positionMs) {
                            song_key = item.audioKey
                            offset = (positionMs - accumulatedDuration)
                            break
                        }
                        accumulatedDuration += itemDuration
                    }

                    // 만약 song_key를 결정하지 못했다면(예: 재생목록이 비어있는 경우) 함수 종료
                    if (song_key == null) return
                }
                controller.listener?.onSeekTo(song_key, offset)
            }
        }
    }
}
