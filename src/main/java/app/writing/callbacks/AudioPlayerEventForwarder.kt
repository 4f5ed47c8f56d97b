/*
 * Relays every audio-player control event (play, pause, stop, seek, progress, rate change, finish
 * and error) to the listener the UI container holds at that moment. The control layout can
 * therefore be wired once, while the container's listener is swapped or cleared.
 */
package app.writing.callbacks

import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayerControlLayout
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.google.android.gms.cloudmessaging.AudioNotice

class AudioPlayerEventForwarder(val container: AudioPlayerUIContainer) : AudioPlayerControlLayout.AudioPlayingControlListener {
    /**
     * The container's listener is read again on each call. While it is null, the event is dropped
     * without error.
     */
    override fun onError(throwable: AudioNotice) {
        container.audioPlayingControlListener?.onError(throwable)
    }

    override fun onPlay() {
        container.audioPlayingControlListener?.onPlay()
    }

    override fun onSeek(positionMs: Long) {
        container.audioPlayingControlListener?.onSeek(positionMs)
    }

    override fun onStop() {
        container.audioPlayingControlListener?.onStop()
    }

    override fun onPause() {
        container.audioPlayingControlListener?.onPause()
    }

    override fun onRateChanged(audioKey: String, rate: Double) {
        container.audioPlayingControlListener?.onRateChanged(audioKey, rate)
    }

    override fun onProgress(positionMs: Long) {
        container.audioPlayingControlListener?.onProgress(positionMs)
    }

    override fun onFinish() {
        container.audioPlayingControlListener?.onFinish()
    }
}
