package app.audio

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import app.drawing.model.StoragePaths
import app.settings.ConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import recording.AudioRecordingReferences

/**
 * Robolectric's MediaPlayer keeps no playback parameters (they are native); this keeps them, so
 * the player's speed setting can be applied and read back.
 */
@Implements(MediaPlayer::class)
class MediaPlayerSpeedShadow : ShadowMediaPlayer() {
    private var params = PlaybackParams().setSpeed(1f)

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    protected fun setPlaybackParams(value: PlaybackParams) {
        params = value
    }
}

/** Makes two ten- and five-second recordings of DOC1 and plays them through the shared player. */
internal fun recordTwoItems(): List<String> {
    val context = RuntimeEnvironment.getApplication()
    StoragePaths.initPaths(context, "user")
    ConfigManager.load()
    // Every recording is a ten-second media file to the player.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
    AudioPlayer.playlist = null
    val keys = (0 until 2).map {
        AudioRecorder.startRecording(context, "DOC1")
        val key = AudioRecorder.currentDoc!!.audioKey
        AudioRecorder.stopRecording()
        key
    }
    AudioRecordingReferences.DocumentInfoFactory.save("DOC1", AudioRecordingReferences().apply { keys.forEach { add(it) } })
    return keys
}

/** Playback: the note's recordings form one timeline; seeking and speed apply to it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaPlayerSpeedShadow::class])
class AudioPlayerTest {

    @Test
    fun seekingAcrossTheNotesRecordingsPlaysTheRightOneAtItsSpeed() {
        val (first, second) = recordTwoItems()
        ConfigManager.audioSettings.audioPlaySpeed = 1.5f

        AudioPlayer.load("DOC1")
        val playlist = AudioPlayer.playlist!!
        assertEquals(listOf(first, second), playlist.map { it.audioKey })
        playlist[0].lastModified = 10.0
        playlist[1].lastModified = 5.0

        AudioPlayer.play(0, first, false)
        shadowOf(Looper.getMainLooper()).idle()
        val controller = AudioPlayer.getController()
        assertTrue(controller.isPlaying())

        // 12 s into the 15 s timeline is 2 s into the second recording.
        AudioPlayer.seekBy(12_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(second, AudioPlayer.currentKey)
        assertTrue(controller.isPlaying())
        assertEquals(2_000, controller.player.currentPosition)
        assertEquals(1.5f, controller.player.playbackParams.speed, 0f)
    }

    @Test
    fun pausedPlaybackNoLongerCountsAsPlaying() {
        val (first, _) = recordTwoItems()
        AudioPlayer.load("DOC1")
        AudioPlayer.play(0, first, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AudioPlayer.isPlaying())

        // Another note opened now loads its own recordings only when nothing plays.
        AudioPlayer.pause()
        assertFalse(AudioPlayer.isPlaying())
    }
}
