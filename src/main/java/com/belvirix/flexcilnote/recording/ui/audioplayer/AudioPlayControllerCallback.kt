/*
 * Turns player events into controller updates. It keeps AudioPlayer's shared key and position in
 * step, drives the controller's slider and listener, and on stop picks the next playlist entry to
 * play. The total duration is cached in duration when the source changes, and it is reloaded on
 * progress while it is still zero or less.
 */
package com.belvirix.flexcilnote.recording.ui.audioplayer

import androidx.fragment.app.ViewPostRunnable
import app.audio.AudioPlayer
import com.google.android.gms.cloudmessaging.AudioNotice
import app.listeners.AudioPlayRunnable
import app.player.PlaybackCallback

class AudioPlayControllerCallback(val controller: AudioPlayController) :
    PlaybackCallback {
    var duration: Double = 0.0

    override fun onSourceChanged(audioKey: String?) {
        AudioPlayer.audioKey = audioKey
        AudioPlayer.position = 0L
        duration = AudioPlayer.getTotalDuration()
        controller.updateButtonStates()
        controller.listener?.onPlayStarted()
    }

    override fun onPlay() {
        controller.updateButtonStates()
        controller.listener?.onPlayPaused()
    }

    override fun onSeek(position: Long) {
        controller.listener?.onPositionChanged(position)
    }

    override fun onProgress(position: Long) {
        AudioPlayer.position = position
        val slider = controller.playingSlider
        
        if (slider == null || !slider.isDragging) {
            val audioKey = AudioPlayer.audioKey ?: return
            val playlist = AudioPlayer.playlist
            var accumulatedDuration = 0.0
            
            // Played time adds up the lastModified values of the playlist entries before the
            // current key (matched ignoring case), plus the smaller of the current entry's value
            // and position / 1000. Example: entries 30 and 45, the current one is the second,
            // position 10000 and total 75 give 30 + min(45, 10.0) = 40.0, so the slider goes to
            // 40/75 ≈ 0.53.
            val playedTime = if (playlist != null) {
                var currentDuration = 0.0
                var found = false
                
                for (item in playlist) {
                    if (audioKey.equals(item.audioKey, ignoreCase = true)) {
                        currentDuration += Math.min(item.lastModified, position / 1000.0)
                        found = true
                        break
                    }
                    currentDuration += item.lastModified
                }
                
                // A key that is not in the playlist, or no playlist at all, gives 0.0, which moves
                // the slider to the start.
                if (found) currentDuration else accumulatedDuration
            } else {
                accumulatedDuration
            }
            
            if (duration <= 0.0) {
                duration = AudioPlayer.getTotalDuration()
            }
            val currentDuration = duration
            
            // A total of zero is replaced by 1.0 as the divisor, so the division never runs on
            // zero.
            controller.playingSlider?.sliderPosition = (playedTime / if (currentDuration == 0.0) 1.0 else currentDuration).toFloat()
            controller.listener?.onDurationChanged(position)
        }
    }

    override fun onStop() {
        AudioPlayer.position = 0L
        if (AudioPlayer.playing) {
            val hasAudioKey = AudioPlayer.audioKey
            // With no current key, the first playlist entry plays next. Otherwise the entry after
            // the one matching the key (ignoring case) plays next, and a key that is last or
            // absent gives null.
            var toPlay = if (hasAudioKey == null) {
                AudioPlayer.playlist?.firstOrNull()?.audioKey
            } else {
                AudioPlayer.playlist?.let { playlist ->
                    var previousPlayed = false
                    var result: String? = null
                    val iterator = playlist.iterator()
                    
                    while (iterator.hasNext()) {
                        val playlistItem = iterator.next()
                        
                        if (previousPlayed) {
                            result = String(playlistItem.audioKey.toCharArray())
                            break
                        }
                        
                        if (AudioPlayer.audioKey?.equals(playlistItem.audioKey, ignoreCase = true) == true) {
                            previousPlayed = true
                        }
                    }
                    
                    result
                }
            }

            if (toPlay != null) {
                controller.post(ViewPostRunnable(controller, 14, toPlay))
            } else {
                // Nothing is left to play, so the slider is pinned to its end and playback is
                // marked stopped.
                val slider = controller.playingSlider
                
                if (slider != null) {
                    slider.sliderPosition = 1.0f
                }
                
                AudioPlayer.playing = false
            }
        }
        
        // Posted 100 ms after every stop, whether or not playback was on.
        controller.postDelayed(AudioPlayRunnable(controller, 1), 100L)
    }

    override fun onInfoUpdate(throwable: AudioNotice) {
        controller.listener?.onTrackInfo(throwable)
    }
}
