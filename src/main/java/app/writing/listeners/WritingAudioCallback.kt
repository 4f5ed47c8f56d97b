/*
 * Connects the fragment's audio popup to the audio player and the fragment's data source. Opening
 * actions pause playback, selections and renames are forwarded to the data source, and setTitle
 * starts playing a recording. Two nested listeners keep the fragment for later use: one renames a
 * recording and refreshes the settings list, the other pauses and posts a DispatchTask when
 * processing completes. Every data-source call is skipped while dataSource is null.
 */
package app.writing.listeners

import android.graphics.Rect
import android.widget.ImageButton
import app.audio.AudioPlayer
import app.bookmark.AudioBookmarkSync
import app.callback2.NameValidator
import app.callbacks2.ProcessingResultListener
import app.dispatch2.DispatchTask
import app.listeners.PopupCallback
import com.belvirix.flexcilnote.writingView.WritingFragment

class WritingAudioCallback(val fragment: WritingFragment): PopupCallback {
    override fun bindButton(button: ImageButton?) {
        AudioPlayer.pause()
        val rect = Rect()
        // The button's visible screen rectangle anchors the copy popup; a null button leaves the
        // rectangle at zero size.
        button?.getGlobalVisibleRect(rect)
        fragment.dataSource?.showCopyPopup(rect)
    }

    override fun hide() {
    }

    override fun setItem(audioSyncInfo: AudioBookmarkSync) {
        fragment.dataSource?.let { source ->
            source.setSyncInfo(AudioRenameCallback(audioSyncInfo, fragment), audioSyncInfo)
        }
    }

    override fun setProgress(value: Float) {
    }

    override fun setSelectedTags(audioKeys: Set<String>) {
        fragment.dataSource?.let { source ->
            source.setItemListener(AudioKeysCallback(fragment, audioKeys))
        }
    }

    override fun setTitle(audioKey: String) {
        AudioPlayer.play(0, audioKey, true)
    }

    override fun setFilterTags(audioKeys: Set<String>) {
        fragment.dataSource?.setSelectedTags(audioKeys)
    }

    override fun show() {
        // Pauses only when the player reports an active controller.
        if (AudioPlayer.hasActiveController()) {
            AudioPlayer.pause()
        }
    }

    class AudioRenameCallback(val audioSyncInfo: AudioBookmarkSync, val fragment: WritingFragment) :  NameValidator {
        /**
         * Every name is accepted, but only a changed name is saved, copied to the player's entry
         * and shown by refreshing the list, so entering the same name writes nothing.
         */
        override fun isValidName(newName: String): Boolean {
            audioSyncInfo.let {
                if (it.name != newName) {
                    it.name = newName
                    it.saveSyncInfo(false, false)
                    // The player's playlist holds its own copy of the recording.
                    AudioPlayer.findAudio(it.audioKey)?.name = newName
                    fragment.audioPlayerControl()?.audioItemSettingList?.recyclerView?.adapter?.notifyDataSetChanged()
                }
            }
            return true
        }

        override fun onCancel() {
        }

    }

    class AudioKeysCallback(val fragment: WritingFragment, val set: Set<String>): ProcessingResultListener {
        override fun onDismiss() {

        }

        override fun onComplete() {
            AudioPlayer.pause()
            // Playback is paused even when the fragment has no view and nothing is posted.
            fragment.view?.let {
                it.post(DispatchTask(set, 20, fragment))
            }
        }

        override fun onStart() {

        }

    }
}
