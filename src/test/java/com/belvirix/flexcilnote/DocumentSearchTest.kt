package com.belvirix.flexcilnote

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.document.core.DocumentManager
import app.document.core.SearchResultType
import app.documents.SearchResultAdapter
import app.drawing.model.DocumentKind
import app.pdf.session.CacheRegistry
import app.education2.EduClient
import app.education2.EduTestAccounts
import app.pdf.settings.AppConfig
import com.belvirix.flexcilnote.data.globalSearch.GlobalSearchManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout
import example.edu.api.EduBackendStandIn
import example.vpp.api.LicenceServerStandIn
import java.io.File
import java.time.Duration
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Search across documents from the side menu, the index it reads, built at import and, for
 * documents from before the index, when the search panel opens, and the search history.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class DocumentSearchTest {
    private val backend = EduBackendStandIn().start()
    private val licence = LicenceServerStandIn().start()
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)
        EduTestAccounts.signIn(RuntimeEnvironment.getApplication(), "search@school.example")
        // The library lists are process-wide; other test classes leave their items in them.
        CacheRegistry.documentList = mutableListOf()
        DocumentManager.documentItems.clear()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        backend.close()
        licence.close()
        System.clearProperty(EduClient.EDU_API_URL_PROPERTY)
        System.clearProperty(EduClient.LICENCE_API_URL_PROPERTY)
        // The search options are process-wide; the options test turns them off.
        AppConfig.setSearchingText(true)
        AppConfig.setSearchingAnno(true)
    }

    /** A PDF in the device's files with one line of text on each page. */
    private fun pdf(name: String, vararg lines: String): File {
        val file = File(File(main.filesDir, "picked").apply { mkdirs() }, "$name.pdf")
        PDDocument().use { pd ->
            for (line in lines) {
                val page = PDPage(PDRectangle(300f, 400f))
                pd.addPage(page)
                PDPageContentStream(pd, page).use { cs ->
                    cs.beginText()
                    cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                    cs.newLineAtOffset(20f, 300f)
                    cs.showText(line)
                    cs.endText()
                }
            }
            pd.save(file)
        }
        return file
    }

    /** Runs the main looper (and the IO work it waits on) until [done] holds, for at most 30 s. */
    private fun waitFor(done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        assertTrue("timed out", done())
    }

    private fun docKey(name: String): String =
        DocumentManager.getFragmentDocuments(null).first { it.getName() == name && !it.isDirectory() }.getDocumentKey()!!

    private fun indexed(docKey: String) = GlobalSearchManager.repository?.repository?.getDocument(docKey)?.isCompleteSync() == true

    /** The indexed text of each page (one-based page number to text). */
    private fun pageTexts(docKey: String): Map<Int, String> =
        GlobalSearchManager.repository!!.repository.getAllContents(docKey).map { it.content!! }
            .filter { it.getContentType() == SearchResultType.PdfText }
            .associate { it.pageIndex to it.getContent().trim() }

    /**
     * A library holding "Rocks", imported before the search index existed, and "Silk Road", picked
     * with the FAB's file picker as the user imports now; returns once Silk Road is indexed.
     */
    private fun libraryWithAnOlderAndANewDocument() {
        // An older version imported without the index (the main screen hands the index over at import).
        DocumentManager.cachedDocumentRef = null
        DocumentManager.importDocument(pdf("Rocks", "Granite forms from magma", "Rivers carry sand").path, "", DocumentKind.type_pdf, null, null, null, null, null)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        main.findViewById<View>(R.id.id_fab_files).performClick()
        val picker = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf("Silk Road", "The Silk Road linked cities", "Magma and volcanoes"))))
        waitFor { DocumentManager.getFragmentDocuments(null).any { it.getName() == "Silk Road" && !it.isDirectory() } && indexed(docKey("Silk Road")) }
    }

    private fun openSearchFromTheSideMenu(): SearchDocumentLayout {
        main.sideMenuLayout!!.findViewById<View>(R.id.id_search_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main.searchDocumentLayout!!.also { assertTrue(it.isShown) }
    }

    private fun SearchDocumentLayout.search(text: String) {
        val field = findViewById<EditText>(R.id.id_search_text)
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** The documents listed, by name, each with its page hits (page number and text around the word). */
    private fun SearchDocumentLayout.results(): Map<String, List<Pair<Int, String>>> {
        val adapter = resultAdapter!!
        val sections = adapter.sectionAdapters.values.mapNotNull { it.section }.associateBy { it.docKey }
        return adapter.items.filter { it.type == SearchResultAdapter.ItemType.CONTENT_TITLE }.associate { item ->
            DocumentManager.findDocument(item.tag)!!.getName() to sections[item.tag]?.items.orEmpty().map { it.pageIndex to it.snippet }
        }
    }

    @Test
    fun theSearchFindsThePagesHoldingTheWordInOlderAndNewDocuments() {
        libraryWithAnOlderAndANewDocument()
        val panel = openSearchFromTheSideMenu()
        waitFor { indexed(docKey("Rocks")) }

        panel.search("MAGMA")
        waitFor { panel.results().values.sumOf { it.size } == 2 }
        assertEquals(
            mapOf("Silk Road" to listOf(2 to "Magma and volcanoes"), "Rocks" to listOf(1 to "Granite forms from magma")),
            panel.results()
        )
        assertEquals(View.VISIBLE, panel.findViewById<RecyclerView>(R.id.recyclerview_searchlist).visibility)

        // A blank query is refused: nothing is searched again and the results stay.
        panel.search("   ")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(setOf("Silk Road", "Rocks"), panel.results().keys)

        // A word no page holds lists no document and shows the no-result view.
        panel.search("zebra")
        waitFor { panel.findViewById<View>(R.id.id_noresult_view).visibility == View.VISIBLE }
        assertEquals(emptyMap<String, List<Pair<Int, String>>>(), panel.results())
    }

    @Test
    fun importedDocumentsAreIndexedAtOnceAndOlderOnesWhenTheSearchOpens() {
        libraryWithAnOlderAndANewDocument()
        assertEquals(mapOf(1 to "The Silk Road linked cities", 2 to "Magma and volcanoes"), pageTexts(docKey("Silk Road")))
        assertNull(GlobalSearchManager.repository!!.repository.getDocument(docKey("Rocks")))

        openSearchFromTheSideMenu()
        waitFor { indexed(docKey("Rocks")) }
        assertEquals(mapOf(1 to "Granite forms from magma", 2 to "Rivers carry sand"), pageTexts(docKey("Rocks")))
    }

    @Test
    fun searchedTextsAreKeptNewestFirstAndComeBackWithThePanel() {
        AppConfig.searchHistory.entries.clear()
        val panel = openSearchFromTheSideMenu()
        for (text in listOf("cell", "  mitosis ", "cell", " ")) {
            panel.search(text)
        }
        // Trimmed, each text once, the latest search first; a blank search is not kept.
        assertEquals(listOf("cell", "mitosis"), AppConfig.searchHistory.entries)

        // The next start begins with an empty list; opening the panel again reads the saved one.
        panel.findViewById<View>(R.id.id_search_cancel_btn).performClick()
        AppConfig.searchHistory.entries.clear()
        val reopened = openSearchFromTheSideMenu()
        assertEquals(listOf("cell", "mitosis"), AppConfig.searchHistory.entries)
        val rows = reopened.findViewById<RecyclerView>(R.id.rv_global_search_history).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        assertEquals(listOf("cell", "mitosis"), rows.map { it.findViewById<android.widget.TextView>(R.id.id_search_history_text).text.toString() })
        // The field, its buttons and each row's delete button show their words.
        assertEquals(emptyList<View>(), com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.blankControls(reopened))
        // A tapped row goes back into the search field.
        rows[1].findViewById<View>(R.id.id_search_history_text).performClick()
        assertEquals("mitosis", reopened.findViewById<EditText>(R.id.id_search_text).text.toString())
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun theSearchOptionsOpenByFingerOverThePanelAndPickPageTextOrTextBoxes() {
        app.pdf.settings.AppSettings.extraSettings.useImportObjects = true
        libraryWithAnOlderAndANewDocument()
        // A PDF of my own with no text on its page but a text box (a FreeText annotation), picked as Silk Road was.
        val notes = File(File(main.filesDir, "picked"), "Field notes.pdf")
        PDDocument().use { pd ->
            pd.addPage(PDPage(PDRectangle(300f, 400f)))
            pd.getPage(0).annotations = listOf(PDAnnotationFreeText().apply { rectangle = PDRectangle(20f, 300f, 200f, 40f); contents = "Magma samples" })
            pd.save(notes)
        }
        main.findViewById<View>(R.id.id_fab_files).performClick()
        val picker = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notes)))
        waitFor { DocumentManager.getFragmentDocuments(null).any { it.getName() == "Field notes" } && indexed(docKey("Field notes")) }
        val panel = openSearchFromTheSideMenu()
        waitFor { indexed(docKey("Rocks")) }
        panel.search("magma")
        waitFor { panel.results().keys == setOf("Silk Road", "Rocks", "Field notes") }

        // Options, tapped by finger, opens its balloon over the panel and on screen, each switch with its word.
        val finger = MainScreen().also { it.activity = main }
        finger.touch(panel.findViewById(R.id.id_search_option_btn))
        val balloon = main.findViewById<View>(R.id.id_ballon_popup_container)
        assertEquals(View.VISIBLE, balloon.visibility)
        assertEquals(emptyList<View>(), com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.blankControls(balloon))
        val box = balloon.findViewById<View>(R.id.id_ballon_contents_wrapper)
        val at = IntArray(2).also { box.getLocationInWindow(it) }
        val window = main.window.decorView
        assertTrue("${at.toList()} ${box.width}x${box.height}", at[0] >= 0 && at[1] >= 0 && at[0] + box.width <= window.width && at[1] + box.height <= window.height)
        val mainText = balloon.findViewById<android.widget.Switch>(R.id.id_search_option_maintext_enable)
        val textBoxes = balloon.findViewById<android.widget.Switch>(R.id.id_search_option_textbox_enable)
        // Main text off: the search runs again, the pages' own text no longer matches, the text box still does.
        finger.touch(mainText)
        assertFalse(mainText.isChecked)
        waitFor { panel.results().keys == setOf("Field notes") }
        // Both off by mistake: nothing is searched.
        finger.touch(textBoxes)
        assertEquals(emptyMap<String, List<Pair<Int, String>>>(), panel.results())
        // Main text on again: only the pages' own text matches.
        finger.touch(mainText)
        waitFor { panel.results().keys == setOf("Silk Road", "Rocks") }

        // The scope button beside it: the first tap only closes the open balloon, the next opens its own with its words.
        finger.touch(panel.findViewById(R.id.id_search_filter_btn))
        assertEquals(View.GONE, balloon.visibility)
        finger.touch(panel.findViewById(R.id.id_search_filter_btn))
        assertEquals(View.VISIBLE, balloon.visibility)
        assertEquals(emptyList<View>(), com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.blankControls(balloon))
    }
    /** A finger's tap on [v]: down and up at its middle, sent through the activity's window. */
    private fun fingerTap(v: View) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val down = android.os.SystemClock.uptimeMillis()
        fun event(action: Int) = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, 1,
            arrayOf(android.view.MotionEvent.PointerProperties().apply { id = 0; toolType = android.view.MotionEvent.TOOL_TYPE_FINGER }),
            arrayOf(android.view.MotionEvent.PointerCoords().apply { x = at[0] + v.width / 2f; y = at[1] + v.height / 2f; pressure = 1f }),
            0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0)
        main.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_DOWN))
        main.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_UP))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /** Types [text] into the focused field key by key, as a keyboard does. */
    private fun typeKeys(text: String) {
        for (key in text.map { if (it == ' ') android.view.KeyEvent.KEYCODE_SPACE else android.view.KeyEvent.keyCodeFromString("KEYCODE_" + it.uppercaseChar()) }) {
            main.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key))
            main.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key))
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the words are measured as drawn
    fun onAPhoneTheSearchFieldOpenedByFingerShowsItsHintTheTypedWordAndNoResults() {
        DocumentManager.importDocument(pdf("Rocks", "Granite forms from magma").path, "", DocumentKind.type_pdf, null, null, null, null, null)
        main.refreshDocuments(false)
        fingerTap(main.findViewById(R.id.id_searching_btn))
        val panel = main.searchDocumentLayout!!
        assertTrue(panel.isShown)
        val field = panel.findViewById<EditText>(R.id.id_search_text)
        val room = field.width - field.totalPaddingLeft - field.totalPaddingRight
        assertTrue("hint ${field.paint.measureText(field.hint.toString())} in $room", field.paint.measureText(field.hint.toString()) <= room)

        // A word in none of the notes, typed into the field tapped by finger, shows "No results" on screen.
        fingerTap(field)
        assertTrue(field.hasFocus())
        typeKeys("zeppelin")
        assertEquals("zeppelin", field.text.toString())
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val noResult = panel.findViewById<android.view.ViewGroup>(R.id.id_noresult_view)
        waitFor { noResult.isShown }
        val words = (0 until noResult.childCount).map { noResult.getChildAt(it) }.filterIsInstance<android.widget.TextView>().single()
        assertEquals(main.getString(R.string.search_no_result), words.text.toString())
        val at = IntArray(2).also { words.getLocationInWindow(it) }
        assertTrue("${at.toList()} ${words.width}x${words.height}", words.isShown && words.width > 0 && words.height > 0 && at[1] + words.height <= main.window.decorView.height)
        assertEquals(emptyMap<String, List<Pair<Int, String>>>(), panel.results())

        // The field cleared by finger and the matching word typed, with a stray space after it: the note is listed, "No results" is gone.
        fingerTap(panel.findViewById(R.id.id_clear_text))
        typeKeys("granite ")
        assertEquals("granite ", field.text.toString())
        assertTrue(field.paint.measureText("granite") <= room)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { panel.results().keys == setOf("Rocks") }
        assertFalse(noResult.isShown)

        // Cancel, in the buttons' own row on a phone, takes a finger's tap and closes the panel.
        fingerTap(panel.findViewById(R.id.id_search_cancel_btn))
        assertFalse(panel.isShown)
    }
}
