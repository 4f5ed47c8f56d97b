package com.belvirix.flexcilnote.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.DragEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.u_2
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioPlayer
import app.audio.AudioRecorder
import app.bookmark.AudioBookmarkSync
import app.drawing.model.StoragePaths
import app.drawing.model.DocumentKind
import app.pdf.session.EditorScreen
import app.pdf.session.EditorTestDocuments
import app.pdf.session.EditorTestScreen
import app.pdf.session.EditorTestScreen.idle
import app.pdf.session.EditorTestScreen.tap
import app.pdf.session.EditorTestScreen.waitFor
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayerControlLayout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The editor's recording toolbar: recording tied to the note, playback with the notes
 * following it and the
 * recordings list's rename, delete, share and reorder.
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
        app.pdf.session.EditorTestScreen.closeWindows()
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

    /** The player's recordings list, in edit mode with row [index] picked. */
    private fun pickInList(activity: WritingViewActivity, index: Int): RecyclerView {
        val player = openPlayer(activity)
        player.find(R.id.id_audioitemlistsettings_btn).performClick()
        idle()
        val items = player.find(R.id.id_audioitem_recyclerview) as RecyclerView
        player.find(R.id.id_audioedit_btn).performClick()
        idle()
        tap(items, items.getChildAt(index))
        return items
    }

    private fun titles(items: RecyclerView) =
        (0 until items.childCount).map { (items.getChildAt(it).find(R.id.id_audioitem_title_textview) as TextView).text.toString() }

    @Test
    fun removeFromTheRecordingsListDeletesTheRecordingOnceConfirmed() {
        val activity = openRecorded()
        record(activity)
        val key = AudioPlayer.playlist!!.first().audioKey
        val items = pickInList(activity, 0)
        activity.writingFragment!!.audioPlayerControl()!!.find(R.id.id_editsel_remove).performClick()
        idle()
        EditorTestScreen.answerDialog()
        waitFor { AudioPlayer.playlist!!.size == 1 }
        assertEquals(listOf("Recording 01"), titles(items))
        assertFalse(File(StoragePaths.getAudioFolderPath(key)).exists())
    }

    @Test
    fun shareFromTheRecordingsListOffersACopyUnderItsName() {
        val activity = openRecorded()
        val recording = AudioPlayer.playlist!!.single()
        // The recorder under Robolectric leaves its file empty: the sound a device would have written.
        File(StoragePaths.getAudioRecordingPath(recording.audioKey)).writeBytes(byteArrayOf(1, 2, 3))
        pickInList(activity, 0)
        // The share provider keeps the roots of the process's first test; this test has its own folders.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        activity.writingFragment!!.audioPlayerControl()!!.find(R.id.id_editsel_share).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("audio/m4a", send.type)
        assertEquals("${recording.name}.m4a", send.getStringExtra("flexcilfilename"))
        assertEquals("${activity.packageName}.sharefileprovider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(send.getStringExtra("flexciluri")!!).readBytes())
    }

    /** A drag event as the system hands it to a view (its constructor is hidden). */
    private fun dragEvent(action: Int, x: Float, y: Float): DragEvent {
        val obtain = DragEvent::class.java.declaredMethods.filter { it.name == "obtain" }.maxBy { it.parameterCount }
        var floats = 0
        val args = obtain.parameterTypes.mapIndexed { i, type ->
            when (type) {
                Int::class.javaPrimitiveType -> if (i == 0) action else 0
                Float::class.javaPrimitiveType -> when (floats++) { 0 -> x; 1 -> y; else -> 0f }
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
        obtain.isAccessible = true
        return obtain.invoke(null, *args.toTypedArray()) as DragEvent
    }

    @Test
    fun draggingARecordingBelowAnotherReordersTheList() {
        val activity = openRecorded()
        record(activity)
        assertEquals(listOf("Recording 00", "Recording 01"), AudioPlayer.playlist!!.map { it.name })
        val items = pickInList(activity, 0)
        val list = activity.writingFragment!!.audioPlayerControl()!!.audioItemSettingList!!
        // Held, the first row starts its drag; it is dropped on the lower part of the second.
        assertTrue((items.getChildAt(0).find(R.id.id_audioitem_check_button).parent as View).performLongClick())
        val a = IntArray(2).also { list.getLocationInWindow(it) }
        val b = IntArray(2).also { items.getChildAt(1).getLocationInWindow(it) }
        val x = (b[0] - a[0]) + items.getChildAt(1).width / 2f
        val y = (b[1] - a[1]) + items.getChildAt(1).height * 0.75f
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED))
            list.dispatchDragEvent(dragEvent(action, x, y))
        idle(500)
        assertEquals(listOf("Recording 01", "Recording 00"), AudioPlayer.playlist!!.map { it.name })
        assertEquals(listOf("Recording 01", "Recording 00"), titles(items))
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
    fun anotherNotesFirstRecordingIsNumberedFromItsOwnRecordings() {
        // Long enough to still play when the next note opens.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        val first = openRecorded()
        record(first)
        // Closed while one of its 2 recordings plays, which keeps the player's list.
        val play = openPlayer(first).find(R.id.id_playstop_action_btn)
        play.performClick()
        waitFor { play.isSelected }
        first.onBackPressedDispatcher.onBackPressed()
        idle()

        val second = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 1, DocumentKind.type_note, name = "Second"))
        record(second)
        assertEquals(listOf("Recording 00"), AudioPlayer.playlist!!.map { it.name })
        // Recording paused the player but left it marked playing, which outlasts the test.
        AudioPlayer.playing = false
    }

    @Test
    fun aClosedEditorsPlayerNoLongerHearsThePlaylist() {
        val heard = AudioPlayer.listeners.size
        val activity = openRecorded()
        openPlayer(activity)
        activity.onBackPressedDispatcher.onBackPressed()
        EditorTestScreen.closeWindows()
        assertEquals(heard, AudioPlayer.listeners.size)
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
    fun playbackCoversWhatWasWrittenAfterItsTimeUntilItGetsThere() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 2, DocumentKind.type_note))
        // A stroke written a second and a half into the recording (strokes are timed by the
        // wall clock, which idling the looper does not move).
        val record = activity.window.decorView.find(R.id.id_recording_action)
        record.performClick()
        idle()
        Thread.sleep(1500)
        EditorTestScreen.drawStroke(activity, 0)
        idle(500)
        record.performClick()
        idle()
        val view = activity.pdfView!!
        // A point on the stroke written while recording (EditorTestScreen.drawStroke).
        val page = view.getPageRect(0)
        fun shade() = Color.red(EditorScreen.pixelOnPage(view, 0, 60f / page.width(), 80f / page.height()))
        val written = shade()
        assertTrue(written < 128)

        val play = openPlayer(activity).find(R.id.id_playstop_action_btn)
        play.performClick()
        waitFor { shade() > written + 50 }
        // Once played past the time it was written, the stroke shows again.
        waitFor { shade() < written + 20 }
        play.performClick()
        waitFor { !play.isSelected }
    }

    @Test
    fun renameFromTheRecordingsListNeedsANameAndKeepsIt() {
        val activity = openRecorded()
        val root = activity.window.decorView
        val items = pickInList(activity, 0)
        activity.writingFragment!!.audioPlayerControl()!!.find(R.id.id_editsel_rename).performClick()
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
        assertEquals("Lecture", AudioPlayer.playlist!!.single().name)
    }
}
