package recording

import app.drawing.model.StoragePaths
import com.belvirix.flexciljsonmodel.jsonmodel.document.JBelvirixAudioRecordingReferencesAdapter
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileReader
import java.io.FileWriter

/** Keys of the audio recordings a document refers to (saved by JBelvirixAudioRecordingReferencesAdapter). */
class AudioRecordingReferences {
    val refs: MutableList<String> = ArrayList()

    /** The referenced recordings in play order: the same list as [refs]. */
    val audioKeys: MutableList<String>
        get() = refs

    fun addRef(key: String) {
        refs.add(key)
    }

    /** The recording keys, under the name the restore code reads them by. */
    val recordingIds: MutableList<String>? get() = refs
    fun add(key: String) = addRef(key)

    /** Reads and writes a document's "audiorecord.refs" file. */
    object DocumentInfoFactory {
        private fun refsFile(documentKey: String): File =
            File("${StoragePaths.documentsPath}/$documentKey/audiorecord.refs")

        private fun gson() = GsonBuilder()
            .registerTypeAdapter(AudioRecordingReferences::class.java, JBelvirixAudioRecordingReferencesAdapter())
            .create()

        /** The document's references; null when it has no readable file. */
        fun load(documentKey: String): AudioRecordingReferences? {
            val file = refsFile(documentKey)
            if (!file.isFile) return null
            return try {
                FileReader(file).use { gson().fromJson(it, AudioRecordingReferences::class.java) }
            } catch (e: Exception) {
                null
            }
        }

        /** The document's references, empty for a document without recordings. */
        fun create(documentKey: String): AudioRecordingReferences = load(documentKey) ?: AudioRecordingReferences()

        fun save(documentKey: String, references: AudioRecordingReferences) {
            val file = refsFile(documentKey)
            file.parentFile?.mkdirs()
            FileWriter(file).use { gson().toJson(references, AudioRecordingReferences::class.java, it) }
        }
    }
}
