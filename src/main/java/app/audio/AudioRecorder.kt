/*
 * A process-wide recorder wraps one platform recorder and gives each recording a new uppercase
 * UUID key, with its own folder. It tracks the open recording as an AudioBookmarkSync in
 * currentDoc. Each recorder callback is forwarded to listener, then to globalListener, and also
 * updates currentDoc. Progress writes the elapsed seconds into lastModified and saves at most once
 * per interval. A saved segment records its final length, saves, and drops currentDoc. AudioPlayer
 * reads currentDoc and isRecording to leave the open recording out of its sum.
 */
package app.audio

import android.content.Context
import android.util.ArraySet
import app.bookmark.AudioBookmarkSync
import app.control.DrawingResources
import app.drawing.model.StoragePaths
import app.platform.recording.AudioRecorder as MediaRecorderWrapper
import app.platform.recording.RecordingListener
import com.google.android.gms.cloudmessaging.AudioNotice
import recording.AudioRecordingReferences
import java.io.File
import java.util.Locale
import java.util.UUID

object AudioRecorder : RecordingListener {
    /**
     * One minute, in milliseconds, between progress saves.
     */
    private const val intervalMs : Int = 60000
    private val recorder : MediaRecorderWrapper =  MediaRecorderWrapper().apply {
        listener = this@AudioRecorder
    }

    var currentDoc : AudioBookmarkSync? = null
    var listener : RecordingListener? = null
    var globalListener : RecordingListener? = null
    var currentDocKey : String? = null
    /**
     * Recorder time of the last progress save; reset to 0 when a file or segment completes.
     */
    private var lastNotifyTime = 0L

    fun isRecording(): Boolean {
        return recorder.isRecording()
    }
    /**
     * The folder is created before the recorder starts writing into it. currentDoc is built only
     * after recording starts.
     */
    fun startRecording(context: Context, documentKey: String) {
        val key = UUID.randomUUID().toString().uppercase(Locale.ROOT)
        val directory = File(StoragePaths.getAudioFolderPath(key))
        if (!directory.exists()) {
            directory.mkdirs()
        }

        val outputPath = StoragePaths.getAudioRecordingPath(key)
        recorder.startRecording(context, outputPath)

        // The item number is the count of the document's own recordings, so with 3 the new name
        // ends in 03 (the player's playlist may still be another document's while it plays).
        val index = AudioRecordingReferences.DocumentInfoFactory.create(documentKey).audioKeys.size
        currentDoc = AudioBookmarkSync(documentKey, key, "%s %02d".format(DrawingResources.defaultRecordItemName, index))

        // Adds an empty set for this document only when none exists, so an existing set is kept.
        if (!currentDoc!!.documentInfo.containsKey(String(documentKey.toCharArray()))) {
            currentDoc!!.documentInfo[String(documentKey.toCharArray())] = ArraySet();
        }

        currentDocKey = String(documentKey.toCharArray())
    }
    fun stopRecording() {
        recorder.stopRecording()
    }


    override fun onInfo(info: AudioNotice?) {
        listener?.onInfo(info)
        globalListener?.onInfo(info)
    }

    override fun onFileReady(file: File?) {
        listener?.onFileReady(file)
        globalListener?.onFileReady(file)
        currentDoc?.save(true, false, true)
        lastNotifyTime = 0
    }

    /**
     * Forwards the stop first, then stops the recorder if it is still running.
     */
    override fun onStopped() {
        listener?.onStopped()
        globalListener?.onStopped()

        if (isRecording()) {
            stopRecording()
        }
    }

    /**
     * Converts milliseconds to seconds, e.g. 90500 becomes 90.5. currentDoc is saved and cleared
     * before the listeners run, so they see it as null.
     */
    override fun onSegmentSaved(file: File?, duration: Long) {
        currentDoc?.lastModified = duration / 1000.0
        currentDoc?.save(false, true, false)
        currentDoc = null
        listener?.onSegmentSaved(file, duration)
        globalListener?.onSegmentSaved(file, duration)
        lastNotifyTime = 0
    }

    override fun onProgress(timeMillis: Long, amplitude: Int, paused: Boolean) {
        currentDoc?.lastModified = timeMillis / 1000.0
        listener?.onProgress(timeMillis, amplitude, paused)
        globalListener?.onProgress(timeMillis, amplitude, paused)

        // Save the running recording at most once per interval
        if (lastNotifyTime + intervalMs < timeMillis) {
            currentDoc?.save(true, false, true)
            lastNotifyTime = timeMillis
        }
    }
}
