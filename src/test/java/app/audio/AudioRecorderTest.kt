package app.audio

import android.os.Looper
import app.bookmark.AudioBookmarkSync
import app.drawing.model.StoragePaths
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Recording audio tied to a note: the shared recorder writes a recording item of the note. */
@RunWith(RobolectricTestRunner::class)
// The shared player's MediaPlayer is made with the first test that touches it.
@Config(shadows = [MediaPlayerSpeedShadow::class])
class AudioRecorderTest {

    @Test
    fun recordingIsSavedAsAnItemOfItsNote() {
        val context = RuntimeEnvironment.getApplication()
        StoragePaths.initPaths(context, "user")
        AudioPlayer.playlist = null

        AudioRecorder.startRecording(context, "DOC1")
        assertTrue(AudioRecorder.isRecording())
        val key = AudioRecorder.currentDoc!!.audioKey
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        AudioRecorder.stopRecording()

        assertFalse(AudioRecorder.isRecording())
        assertTrue(File(StoragePaths.getAudioFolderPath(key)).isDirectory)
        val saved = AudioBookmarkSync.loadSyncInfoFor(key, false)!!
        assertEquals("DOC1", saved.documentKey)
        assertEquals(key, saved.audioKey)
        // The first recording of an empty playlist is item 00.
        assertTrue(saved.name, saved.name.endsWith(" 00"))
        assertTrue(saved.documentInfo.containsKey("DOC1"))
    }
}
