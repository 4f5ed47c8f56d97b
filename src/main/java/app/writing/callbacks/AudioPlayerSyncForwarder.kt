/*
 * Serves as the popup callback for an audio item and passes each call straight on to the
 * container's current item-edit listener. That listener is looked up again on every call.
 */
package app.writing.callbacks

import android.widget.ImageButton
import app.bookmark.AudioBookmarkSync
import app.listeners.PopupCallback
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer

class AudioPlayerSyncForwarder(val container: AudioPlayerUIContainer) : PopupCallback {
    /**
     * When no edit listener is set, progress, visibility, tag, title and item updates are all
     * dropped without error.
     */
    override fun setProgress(pos: Float) {
        container.audioItemEditListener?.setProgress(pos)
    }

    override fun hide() {
        container.audioItemEditListener?.hide()
    }

    override fun show() {
        container.audioItemEditListener?.show()
    }

    /**
     * The button, even a null one, is handed on unchanged, and this class keeps no reference to
     * it.
     */
    override fun bindButton(editButton: ImageButton?) {
        container.audioItemEditListener?.bindButton(editButton)
    }

    override fun setSelectedTags(audioKeys: MutableSet<String>) {
        container.audioItemEditListener?.setSelectedTags(audioKeys)
    }

    override fun setItem(audioSyncInfo: AudioBookmarkSync) {
        container.audioItemEditListener?.setItem(audioSyncInfo)
    }

    override fun setTitle(audioKey: String) {
        container.audioItemEditListener?.setTitle(audioKey)
    }

    override fun setFilterTags(audioKeys: MutableSet<String>) {
        container.audioItemEditListener?.setFilterTags(audioKeys)
    }
}
