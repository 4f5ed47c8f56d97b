package app.player

import android.media.MediaPlayer

class PlaybackCompletionListener2(
    val player: AudioController
) : MediaPlayer.OnCompletionListener {
    /**
     * When a clip ends, the controller stops fully: it resets the player and notifies listeners.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        player.stop()
    }
}
