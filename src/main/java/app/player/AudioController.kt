/*
 * Plays recordings found by key through StoragePaths on one MediaPlayer, tracked by state.
 * play(key) resets and configures the player through prepare, then prepares asynchronously;
 * onPrepared starts playback, seeks to the saved position, applies the configured speed, switches
 * to PLAYING, tells listeners the source changed, installs a completion listener that calls stop,
 * and posts a delayed task on the main handler. pause and stop cancel all handler tasks; the
 * position pause saves is where the next preparation resumes.
 */
package app.player

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.activity.LayoutTaskRunnable
import app.drawing.model.StoragePaths
import app.settings.ConfigManager
import playback.PlaybackErrorInfo

/**
 * Manages MediaPlayer lifecycle for audio playback.
 * Coordinates play/pause/seek/stop and notifies registered [PlaybackCallback] listeners.
 */
class AudioController : CacheStoreLock, MediaPlayer.OnPreparedListener {
    /**
     * Holds the task posted from onPrepared; pause and stop clear every callback on it.
     */
    val handler = Handler(Looper.getMainLooper())
    val player = MediaPlayer()
    /**
     * Every listener that receives events; the callback setter adds to it without duplicates, and
     * nothing here removes entries.
     */
    val listeners = arrayListOf<PlaybackCallback>()

    /**
     * Also STOPPED between prepare and onPrepared, since prepare sets it before asynchronous
     * preparation begins.
     */
    var state = PlaybackState.STOPPED

    var currentKey: String? = null
    var listener: PlaybackCallback? = null
    /**
     * Milliseconds to resume from: pause stores it, onPrepared seeks there and zeroes it.
     */
    var position = 0L
    var seekOffset = 0L

    fun isPlaying(): Boolean {
        return state == PlaybackState.PLAYING
    }

    /** Registers the owner's listener; it joins [listeners], so it hears every event. */
    var callback: PlaybackCallback? = null
        set(value) {
            field = value
            if (value != null && value !in listeners) listeners.add(value)
        }

    /** True while a recording is loaded, playing or paused. */
    fun isActive(): Boolean = state != PlaybackState.STOPPED

    /** Loads the recording [audioFileKey] and plays it; listeners hear onSourceChanged once ready. */
    fun load(audioFileKey: String) = play(audioFileKey)

    /** The same as [load], under the name the player controls use. */
    fun setSource(audioFileKey: String) = play(audioFileKey)

    /** Resumes the loaded recording from where it was paused. */
    fun play() {
        currentKey?.let { play(it) }
    }

    fun notifyLoaded() {
        listeners.forEach {
            it.onSourceChanged(currentKey)
        }
    }

    fun pause() {
        this.handler.removeCallbacksAndMessages(null)
        if (state == PlaybackState.PLAYING) {
            this.player.pause()
            // Example: paused at 12500 ms, the next play(key) reaches onPrepared, seeks to 12500
            // and resets position to 0.
            position = this.player.currentPosition.toLong()
            seekOffset = 0L
            state = PlaybackState.PAUSED
            listeners.forEach {
                it.onPlay()
            }
        }
    }

    fun play(audioFileKey: String) {
        val fullPath = StoragePaths.getAudioRecordingPath(audioFileKey)

        try {
            // Ignored while playing, even for another key; pause or stop first to switch
            // recordings.
            if (this.state === PlaybackState.PLAYING) {
                return
            }
            currentKey = String(audioFileKey.toCharArray())
            prepare(fullPath)
            // On IllegalStateException from prepareAsync the player is reset and configured again
            // and asked once more; a second failure falls through to the reset below.
            try {
                player.setOnPreparedListener(this)
                player.prepareAsync()
                return
            } catch (e2: IllegalStateException) {
                e2.printStackTrace()
                prepare(fullPath)
                player.setOnPreparedListener(this)
                try {
                    player.prepareAsync()
                    return
                } catch (e3: IllegalStateException) {
                    e3.printStackTrace()
                }
            }
        } catch (e: IllegalStateException) {
            currentKey = null
            e.printStackTrace()
            return
        }
        // Both prepare attempts failed: reset the source once more.
        try {
            prepare(fullPath)
        } catch (e4: Exception) {
            currentKey = null
        }
    }

    /**
     * Leaves the player idle with source and speed set, ready for prepareAsync. Failures are
     * swallowed here and listeners get a new PlaybackErrorInfo through onInfoUpdate.
     */
    fun prepare(fullPath: String?) {
        try {
            state = PlaybackState.STOPPED
            player.reset()
            player.setDataSource(fullPath)
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            player.setPlaybackParams(
                player.getPlaybackParams().setSpeed(
                    ConfigManager.audioSettings.getPlaybackSpeed()
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
            val info = PlaybackErrorInfo()
            listeners.forEach {
                it.onInfoUpdate(info)
            }
        }
    }

    fun seekTo(newPosition: Long) {
        // Stored in every state, so a seek while paused or stopped takes effect at the next
        // onPrepared; only a playing player moves now and only then is onSeek sent.
        position = newPosition
        seekOffset = 0

        try {
            if (state == PlaybackState.PLAYING) {
                player.seekTo(newPosition.toInt())
                listeners.forEach {
                    it.onSeek(newPosition)
                }
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun stop() {
        this.handler.removeCallbacksAndMessages(null)
        this.player.stop()
        this.player.reset()
        // Drops the PlaybackCompletionListener installed by onPrepared.
        this.player.setOnCompletionListener(null as MediaPlayer.OnCompletionListener?)
        // Listeners are told from last to first; position is then zeroed so the next play starts
        // at the beginning.
        for (i in listeners.indices.reversed()) {
            listeners[i].onStop()
        }
        this.state = PlaybackState.STOPPED
        this.position = 0
        this.seekOffset = 0
    }

    override fun onPrepared(mp: MediaPlayer) {
        player.start()
        // Seeking after start resumes a paused position; zeroing it afterwards makes a later fresh
        // play start from the beginning unless pause sets it again.
        player.seekTo(position.toInt())
        position = 0
        player.setPlaybackParams(
            player.getPlaybackParams().setSpeed(
                ConfigManager.audioSettings.getPlaybackSpeed()
            )
        )
        state = PlaybackState.PLAYING
        notifyLoaded()
        // Installed only after playback has begun, so reaching the end calls stop.
        player.setOnCompletionListener(PlaybackCompletionListener(this))
        // Runs LayoutTaskRunnable(17, this) after 42 ms; pause and stop cancel it.
        handler.postDelayed(LayoutTaskRunnable(17, this), 42L)
    }
}
