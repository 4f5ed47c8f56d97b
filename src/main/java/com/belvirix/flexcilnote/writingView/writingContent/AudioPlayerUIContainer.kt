/*
 * Hosts the floating audio player controller and inflates it only when it is first needed. Reading
 * audioPlayerView inflates the layout, adds it as this container's child, applies any top margin
 * that setTopMargin stored earlier, and hands both event forwarders this container. setTopMargin
 * either passes the margin straight to the player view or keeps it until that first read. The
 * listener properties are plain fields that the writing fragment sets.
 */
package com.belvirix.flexcilnote.writingView.writingContent

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import app.writing.callbacks.AudioPlayerEventForwarder
import app.writing.callbacks.AudioPlayerSyncForwarder
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayerControlLayout
import app.listeners.PopupCallback

class AudioPlayerUIContainer(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    private var inflated = false

    var audioPlayingControlListener: AudioPlayerControlLayout.AudioPlayingControlListener? = null
    var audioItemEditListener: PopupCallback? = null

    var audioPlayerView: AudioPlayerControlLayout? = null
        private set
        get() {
            // Runs once: the first read inflates the view, and every later read returns the stored
            // field.
            if (!inflated) {
                val layout = LayoutInflater.from(context)
                    .inflate(R.layout.audioplay_floating_controller_layout, this, false) as? AudioPlayerControlLayout
                if (layout != null) {
                    addView(layout)
                    field = layout
                    // A margin set before inflation is applied here and then cleared, so it is
                    // applied only once.
                    pendingTopMargin?.let {
                        layout.setTopMargin(it)
                        pendingTopMargin = null
                    }
                    field?.setAudioPlayingControlListener(AudioPlayerEventForwarder(this))
                    field?.setAudioItemEditListener(AudioPlayerSyncForwarder(this))
                }
                // This is set even when the inflated root is not an AudioPlayerControlLayout. In
                // that case inflation is not tried again, and the getter keeps returning null.
                inflated = true
            }
            return field
        }

    /**
     * Applies the top margin to the player view once it has been inflated,
     * otherwise keeps it until the view is inflated.
     */
    fun setTopMargin(topMargin: Int) {
        if (inflated) {
            audioPlayerView?.setTopMargin(topMargin)
        } else {
            // The getter reads this on first inflation; a later call before then replaces the
            // stored value.
            pendingTopMargin = topMargin
        }
    }

    private var pendingTopMargin: Int? = null


    // Forms the writing fragment calls.

    @JvmName("audioPlayerViewNow")
    fun getAudioPlayerView(): AudioPlayerControlLayout? = audioPlayerView

    /** Whether the player view has been inflated (it is on first read of [audioPlayerView]). */
    val isInflated: Boolean get() = inflated

    @JvmName("updateAudioItemEditListener")
    fun setAudioItemEditListener(listener: PopupCallback?) {
        audioItemEditListener = listener
    }

    @JvmName("updateAudioPlayingControlListener")
    fun setAudioPlayingControlListener(listener: AudioPlayerControlLayout.AudioPlayingControlListener?) {
        audioPlayingControlListener = listener
    }
}
