package com.belvirix.flexcilnote.writingView

import androidx.appcompat.app.u_2
import app.audio.AudioPlayer
import app.audio.AudioRecorder
import app.audio.PlaybackControls
import com.belvirix.flexcilnote.activities.WritingViewActivity

/**
 * What the recording toolbar's record button (RecordingToolbarSetLayout.toggleRecording) asks of
 * the editor, under the names the button calls: whether a recording runs ([isShuffling]), start
 * one for the shown document ([toggleShuffle]), stop it ([toggleRepeat]), and, in the free
 * version, the store that unlocks recording ([isRepeating]).
 */
class RecordingToolbarControls(private val fragment: WritingFragment) : PlaybackControls {

    override fun isShuffling(): Boolean = AudioRecorder.isRecording()

    override fun toggleShuffle() {
        val docKey = fragment.pdfDocument?.docKey ?: return
        // Playback stops while recording.
        if (AudioPlayer.hasActiveController()) AudioPlayer.pause()
        AudioRecorder.startRecording(fragment.requireContext(), docKey)
        fragment.refreshRecordingState()
    }

    override fun toggleRepeat() {
        AudioRecorder.stopRecording()
        // The new recording joins the document's playlist.
        fragment.pdfDocument?.docKey?.let { AudioPlayer.load(it) }
        fragment.refreshRecordingState()
    }

    override fun isRepeating(): Boolean {
        (fragment.activity as? WritingViewActivity)?.openPurchase(null)
        return u_2.g
    }
}
