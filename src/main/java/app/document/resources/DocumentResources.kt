/*
 * Reads a document's audio recording references from the JSON file kept in that document's folder
 * under the storage documents path. Gson parses it with a registered adapter for
 * AudioRecordingReferences, and the parsed reference list is wrapped in a new DocumentResources.
 */
package app.document.resources

import app.drawing.model.StoragePaths
import com.belvirix.flexciljsonmodel.jsonmodel.document.JBelvirixAudioRecordingReferencesAdapter
import com.google.gson.GsonBuilder
import recording.AudioRecordingReferences
import java.io.File
import java.io.FileReader

/** The audio recordings a document refers to, as listed in its "audiorecord.refs" file. */
class DocumentResources(val keys: ArrayList<String>?) {
    companion object {
        /** Null when the document has no readable "audiorecord.refs". */
        @JvmStatic
        fun find(documentKey: String): DocumentResources? {
            val file = File("${StoragePaths.documentsPath}/$documentKey/audiorecord.refs")
            if (!file.isFile) return null
            // A new Gson carrying the adapter is built on each call.
            val gson = GsonBuilder()
                .registerTypeAdapter(AudioRecordingReferences::class.java, JBelvirixAudioRecordingReferencesAdapter())
                .create()
            return try {
                // use closes the reader even when parsing throws; JSON that parses to null also
                // gives null.
                FileReader(file).use { reader ->
                    gson.fromJson(reader, AudioRecordingReferences::class.java)
                        ?.let { DocumentResources(ArrayList(it.refs)) }
                }
            } catch (e: Exception) {
                // Any failure while reading or parsing gives null, the same as a missing file.
                null
            }
        }
    }
}
