/*
 * Adds a batch of annotations to a cached page and removes them again on undo. While audio is
 * recording or playing, each new object is also bookmarked at a time in that audio. Both redo and
 * undo look up the page model through PageCacheManager on every call. If the page is not cached
 * they return without doing anything; otherwise they ask WritingActivityRegistry to refresh the
 * page. getSyncAction reports the reference links given to the constructor.
 */
package undo

import annotation.TypedAnnotation
import app.audio.AudioPlayer
import app.audio.AudioRecorder
import app.pagestore.PageCacheManager
import app.reference.AnnotationItem
import app.reference.ReferenceAction
import app.reference.ReferenceList
import app.reference.ReferenceOperation
import app.settings.ConfigManager
import app.writing.WritingActivityRegistry
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink
import geometry.TimeFormats

class AddObjectCommand(
    documentKey: String,
    pageKey: String,
    objList: List<TypedAnnotation>,
    val references: List<ReferenceLink>?
) : AnnotationItem(documentKey, pageKey) {
    /**
     * Always true, and passed unchanged to addObjects and removeObjects.
     */
    val notifyOnChange: Boolean = true
    val objects: List<TypedAnnotation> = objList

    override fun redo() {
        val pageModel = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        pageModel.addObjects(objects, notifyOnChange)
        WritingActivityRegistry.refreshPage(pageKey)
        // Recording takes precedence over playback. Playback bookmarks are only made when the
        // popup-note setting is enabled.
        if (AudioRecorder.isRecording()) {
            for (obj in objects) {
                // Checked again for each object, so once recording stops, the remaining objects
                // get no bookmark.
                if (!AudioRecorder.isRecording()) {
                    continue
                }
                val timestamp = TimeFormats.currentTimeSeconds()
                AudioRecorder.currentAudio?.addBookmark(documentKey, pageKey, obj, timestamp)
            }
        } else if (ConfigManager.popupNoteSettings.isEnabled() && AudioPlayer.hasActiveController()) {
            for (obj in objects) {
                if (!AudioPlayer.hasActiveController()) {
                    continue
                }
                // Objects are skipped when there is no audio key or no audio is found for it.
                val audio = AudioPlayer.audioKey?.let { AudioPlayer.findAudio(it) } ?: continue
                // playback position in milliseconds, moved back by 210 ms
                val actualTimeMs = (AudioPlayer.pendingSeek ?: AudioPlayer.position) - 210
                // Example: pendingSeek null, position 5210 gives 5000 ms, which is 5.0 s; with
                // baseTime 100 that is 105.0. The audio is saved only when addBookmark returns
                // true.
                if (audio.addBookmark(documentKey, pageKey, obj, actualTimeMs / 1000.0 + audio.baseTime)) {
                    audio.save(true, AudioPlayer.initialized, false)
                }
                // Cleared after the first object, so only the first save can receive true for this
                // flag.
                AudioPlayer.initialized = false
            }
        }
    }

    override fun getSyncAction(): ReferenceAction? {
        // Null when the command was built without references.
        return if (references != null) ReferenceAction(ReferenceOperation.ADDOBJECT_WITH_REFERENCE, ReferenceList(references)) else null
    }

    override fun undo() {
        val pageModel = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        pageModel.removeObjects(objects, notifyOnChange)
        WritingActivityRegistry.refreshPage(pageKey)
    }
}
