package com.belvirix.flexcilnote.activities

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.u_2
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioPlayer
import app.audio.AudioRecorder
import app.bookmark.AudioBookmarkSync
import app.drawing.model.DocumentKind
import app.pdf.session.EditorTestDocuments
import app.pdf.session.EditorTestScreen
import app.pdf.session.EditorTestScreen.idle
import app.pdf.session.EditorTestScreen.tap
import app.pdf.session.EditorTestScreen.waitFor
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayerControlLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The editor's recording toolbar: recording tied to the note (11.1), playback (11.2) and the
 * recordings list's rename (11.3).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorRecordingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val wasFree = u_2.g

    @Before
    fun decoder() {
        // The recorder stand-in writes no sound, so the player is told how long a recording lasts.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    @After
    fun restoreFlag() {
        u_2.g = wasFree
    }

    private fun View.find(id: Int): View = findViewById<View>(id)!!

    /** Records while a stroke is written on the first page, with the toolbar's record button. */
    private fun record(activity: WritingViewActivity) {
        val button = activity.window.decorView.find(R.id.id_recording_action)
        button.performClick()
        idle()
        assertTrue(AudioRecorder.isRecording())
        EditorTestScreen.drawStroke(activity, 0)
        idle(1000)
        button.performClick()
        idle()
        assertFalse(AudioRecorder.isRecording())
    }

    private fun openRecorded(): WritingViewActivity {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 2, DocumentKind.type_note))
        record(activity)
        return activity
    }

    /** The player panel, opened with the toolbar's player button. */
    private fun openPlayer(activity: WritingViewActivity): AudioPlayerControlLayout {
        activity.window.decorView.find(R.id.id_player_view).performClick()
        idle()
        return activity.writingFragment!!.audioPlayerControl()!!.also { assertEquals(View.VISIBLE, it.visibility) }
    }

    @Test
    fun recordButtonRecordsIntoTheNotesPlaylistWithTheWrittenPage() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 2, DocumentKind.type_note))
        val root = activity.window.decorView
        assertEquals(View.INVISIBLE, root.find(R.id.id_player_view).visibility)
        record(activity)

        val session = activity.documentSession!!
        val recording = AudioPlayer.playlist!!.single()
        assertEquals("Recording 00", recording.name)
        assertEquals(setOf(session.pages!![0].key), recording.documentInfo[session.docKey])
        assertEquals("Recording 00", AudioBookmarkSync.loadSyncInfoFor(recording.audioKey, true)!!.name)
        assertEquals(View.VISIBLE, root.find(R.id.id_player_view).visibility)
    }

    @Test
    fun playButtonPlaysTheRecordingAndStopsIt() {
        val activity = openRecorded()
        val play = openPlayer(activity).find(R.id.id_playstop_action_btn)
        play.performClick()
        waitFor { AudioPlayer.hasActiveController() && play.isSelected }
        assertEquals(AudioPlayer.playlist!!.single().audioKey, AudioPlayer.currentKey)

        play.performClick()
        waitFor { !play.isSelected }
    }

    @Test
    fun renameFromTheRecordingsListNeedsANameAndKeepsIt() {
        val activity = openRecorded()
        val root = activity.window.decorView
        val player = openPlayer(activity)
        player.find(R.id.id_audioitemlistsettings_btn).performClick()
        idle()
        val items = player.find(R.id.id_audioitem_recyclerview) as RecyclerView
        player.find(R.id.id_audioedit_btn).performClick()
        idle()
        tap(items, items.getChildAt(0))
        player.find(R.id.id_editsel_rename).performClick()
        idle()

        // The editor offers the recording's name.
        val field = root.find(R.id.id_edit_audioname) as EditText
        assertEquals(AudioPlayer.playlist!!.single().name, field.text.toString())
        // An empty name can't be confirmed.
        field.setText("")
        assertFalse(root.find(R.id.id_confirm).isEnabled)
        field.setText("Lecture")
        root.find(R.id.id_confirm).performClick()
        idle()
        assertEquals("Lecture", (items.getChildAt(0).find(R.id.id_audioitem_title_textview) as TextView).text.toString())
        assertEquals("Lecture", AudioBookmarkSync.loadSyncInfoFor(AudioPlayer.playlist!!.single().audioKey, true)!!.name)
    }
}
