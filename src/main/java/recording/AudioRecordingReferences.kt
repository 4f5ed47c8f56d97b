package recording

/** Keys of the audio recordings a document refers to (saved by JBelvirixAudioRecordingReferencesAdapter). */
class AudioRecordingReferences {
    val refs: MutableList<String> = ArrayList()

    fun addRef(key: String) {
        refs.add(key)
    }
}
