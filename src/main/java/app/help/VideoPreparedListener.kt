package app.help

import android.media.MediaPlayer

/** Help videos repeat while their page is open, so playback loops once the clip is ready. */
class VideoPreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        mp.isLooping = true
        mp.start()
    }
}
