/*
 * Drives the main screen through the MainScreen rule to make and change notes, then checks both
 * what the library stores and what the screen shows. Most tests open the screen first and, where
 * templates matter, load them through TemplateDataController before the note editor opens. The
 * editor is a slide-up panel whose section lists are measured and laid out by hand at fixed sizes,
 * so their tiles have views to click. Results are read back through DocumentManager: stored names,
 * template keys from the note's template info file, page counts, and the note's PDF bytes compared
 * with the template asset. Some tests click views directly, while others send finger taps through
 * the window, so layout and hit-testing decide which view is tapped.
 */
package com.belvirix.flexcilnote

import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.control.DrawingResources
import app.document.core.DocumentManager
import app.settings.ConfigManager
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.CoverDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Notes made and changed from the main screen: new note, quick note, note properties. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
// Real pictures: a note's cover is stored as an image file and shown again from it.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteScreenTest {
    @get:Rule
    val screen = MainScreen()

    /**
     * Resolves the item to its document, loads that document's template info file and returns the
     * entry keys in map order; a note built on one template yields a single key.
     */
    private fun templateKeys(itemKey: String): List<String> {
        val doc = DocumentManager.findFileItem(itemKey, true)!!.document!!
        return DocumentManager.loadTemplateInfo(doc.getTemplateInfoPath()).entries.map { it.key }
    }

    /** The tiles of the [index]th section of the note editor's list [list]. */
    private fun sectionTiles(list: Int, index: Int): List<View> {
        // children has already laid out the outer list at 1200 by 2400, so the section row exists
        // and holds its own horizontal list of tiles.
        val section = screen.children(list)[index]
        val tiles = section.findViewById<RecyclerView>(R.id.item_listview)!!
        // The inner list gets a 4000-pixel width so that tiles past the first few are laid out too
        // and can be picked by index.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        tiles.layout(0, 0, 4000, 400)
        // Tiles are taken by child index, which matches the order the tests count tiles in, as
        // long as the wide layout leaves no tile scrolled out of view.
        return (0 until tiles.childCount).map { tiles.getChildAt(it) }
    }

    private fun openNoteEditor(fabOption: Int) {
        screen.click(R.id.fab)
        // The option gets 1200 ms to settle so the slide-up panel can finish opening before it is
        // laid out.
        screen.click(fabOption, 1200)
        // The panel is laid out by hand so its section lists have a size before children measures
        // them.
        screen.slideUp.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        screen.slideUp.layout(0, 0, 1200, 2400)
    }

    @Test
    fun newNoteIsMadeFromTheChosenCoverAndTemplateUnderTheTypedName() {
        screen.open()
        TemplateDataController.load(screen.activity)
        // The folder is opened before the editor, so the new note must land inside it, which
        // stored(biology) then checks.
        val biology = screen.addFolder("Biology")
        screen.row("Biology").performClick()
        screen.idle()

        openNoteEditor(R.id.id_fab_newnote)
        // The cover data is read for the same position that is clicked next (section 0, tile 1),
        // so its key and picture can be compared later.
        val cover = CoverDataController.getItem(0, 1)!!
        sectionTiles(R.id.section_cover_listview, 0)[1].performClick()
        // The second tile of the first section: not the default template.
        screen.slideUp.findViewById<View>(R.id.id_page_thumbnail)!!.performClick()
        sectionTiles(R.id.section_template_listview, 0)[1].performClick()
        screen.fillIn(screen.slideUp, R.id.id_name_edittext, "Cells", R.id.id_done)
        // waitFor keeps idling because making the note includes work off the main thread; the
        // check passes only once the name shows up in the folder.
        assertTrue(screen.waitFor { screen.stored(biology).contains("Cells") })

        val note = screen.key("Cells", biology)
        assertTrue(DocumentManager.findFileItem(note, true)!!.isNote())
        assertEquals(1, screen.pageCount(note))
        assertEquals(listOf("StandardPortraitYellowGraph"), templateKeys(note))
        // The picked cover is remembered as the recent cover in the viewer settings.
        assertEquals(cover.key, ConfigManager.viewerSettings.getRecentCoverKey())
        // The cover's picture is the note's thumbnail.
        val item = DocumentManager.findFileItem(note, true)!!
        assertTrue(item.document!!.isUseCover())
        val picture = DrawingResources.loadDrawableBitmap(screen.activity, cover.thumbnailRes)!!
        val thumbnail = BitmapFactory.decodeFile(item.getThumbnailPath())!!
        // Only the middle pixel of each image is compared, because the stored thumbnail need not
        // have the drawable's size.
        val (expected, shown) = picture.getPixel(picture.width / 2, picture.height / 2) to thumbnail.getPixel(thumbnail.width / 2, thumbnail.height / 2)
        // Shifts 0, 8 and 16 pick the blue, green and red bytes of the ARGB int, and each may
        // differ by up to 3; for example, 0xFF80C040 shifted by 8 gives 0xC0, which is 192.
        for (shift in listOf(0, 8, 16)) assertEquals(((expected shr shift) and 0xFF).toDouble(), ((shown shr shift) and 0xFF).toDouble(), 3.0)
        assertEquals(listOf("Cells"), screen.shownNames())
    }

    /** The size tab of the first template section is opened and the size named [size] is tapped. */
    private fun pickSize(size: String) {
        // The size tab of the first template section opens the note editor's own balloon, not the
        // main screen's balloon.
        screen.children(R.id.section_template_listview)[0].findViewById<View>(R.id.ll_template_size_tab)!!.performClick()
        screen.idle()
        assertEquals(View.VISIBLE, screen.view(R.id.id_note_edit_ballon_popup_container).visibility)
        val sizes = screen.children(R.id.id_template_size_list).map { it.findViewById<TextView>(R.id.id_template_size_textview)!! }
        // Exactly two sizes are offered, in this order.
        assertEquals(listOf("Mobile", "Tablet"), sizes.map { it.text.toString() })
        sizes.first { it.text == size }.performClick()
        screen.idle()
    }

    @Test
    fun aNewNoteTakesTheSizePickedInTheTemplatesSizeTab() {
        screen.open()
        TemplateDataController.load(screen.activity)
        openNoteEditor(R.id.id_fab_newnote)
        screen.slideUp.findViewById<View>(R.id.id_page_thumbnail)!!.performClick()
        // This is a lambda so each call reads the section again after a pick has rebound it.
        val sizeText = { screen.children(R.id.section_template_listview)[0].findViewById<TextView>(R.id.size_text)!!.text.toString() }
        // Tapping the size already shown changes nothing.
        pickSize("Tablet")
        assertEquals("Tablet", sizeText())
        // Picking the other size changes the tab's label, and the template tile clicked next is
        // then the small one.
        pickSize("Mobile")
        assertEquals("Mobile", sizeText())
        sectionTiles(R.id.section_template_listview, 0)[0].performClick()
        screen.fillIn(screen.slideUp, R.id.id_name_edittext, "Pocket", R.id.id_done)
        assertTrue(screen.waitFor { screen.stored().contains("Pocket") })

        val note = screen.key("Pocket")
        assertEquals(listOf("A7PortraitYellowCornell"), templateKeys(note))
        // The note's page is the small template's page.
        val pdf = File(DocumentManager.findFileItem(note, true)!!.getDocumentName()!!)
        // The note's document file must be byte-for-byte the template's asset PDF.
        assertArrayEquals(screen.activity.assets.open("Template/A7PortraitYellowCornell.pdf").readBytes(), pdf.readBytes())
    }

    @Test
    fun newNotePanelNamesItsControlsAndCoversTheAddButton() {
        screen.open()
        openNoteEditor(R.id.id_fab_newnote)
        // blankControls must report nothing for the open panel.
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(screen.slideUp))
        // While the panel is open the add button is hidden.
        assertEquals(View.GONE, screen.view(R.id.fab).visibility)
        // Closed again, the add button is back.
        screen.slideUp.findViewById<View>(R.id.id_close)!!.performClick()
        screen.idle(800)
        assertEquals(View.VISIBLE, screen.view(R.id.fab).visibility)
    }

    @Test
    fun quickNoteGoesIntoTheOpenFolderAndOpensInTheEditor() {
        screen.open()
        val maths = screen.addFolder("Maths")
        screen.row("Maths").performClick()
        screen.idle()
        // The result is dropped here only to drain earlier activity starts, so the later call sees
        // just the quick notes' starts.
        screen.started()

        screen.click(R.id.fab)
        screen.click(R.id.id_fab_quicknote, 1200)
        screen.click(R.id.fab)
        // A second quick note in the same folder gets a numbered name instead of a duplicate.
        screen.click(R.id.id_fab_quicknote, 1200)
        // Sorted, because the stored order is not what this test checks.
        assertEquals(listOf("Untitled note", "Untitled note (1)"), screen.stored(maths).sorted())
        val opened = screen.started().filter { it.component?.className == WritingViewActivity::class.java.name }
        // Each quick note opened the writing screen with its own key in the "openfilekey" extra;
        // comparing sets ignores the order of the starts.
        assertEquals(screen.stored(maths).map { screen.key(it, maths) }.toSet(), opened.map { it.getStringExtra("openfilekey") }.toSet())
    }

    @Test
    fun notePropertiesFromTheMoreMenuRenameTheNoteAndChangeItsCover() {
        screen.open()
        // This relies on the library already holding a note named "Untitled note" at its top
        // level.
        val note = screen.key("Untitled note")
        // The current cover flag is recorded so the test can pick a cover with the opposite flag,
        // whichever way the note starts.
        val useCoverBefore = DocumentManager.findFileItem(note, true)!!.document!!.isUseCover()

        screen.itemMenu("Untitled note", R.id.id_btn_rename)
        // The editor opens on the note's own name.
        val name = screen.slideUp.findViewById<android.widget.TextView>(R.id.id_name_edittext)!!
        assertEquals("Untitled note", name.text.toString())
        screen.slideUp.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        screen.slideUp.layout(0, 0, 1200, 2400)
        // This is the first section holding any cover whose useCover differs from the note's
        // current flag.
        val noCoverSection = (0 until CoverDataController.getSectionsCount()).first { section ->
            (0 until CoverDataController.getItemCount(section)).any { CoverDataController.getItem(section, it)!!.useCover != useCoverBefore }
        }
        // This is the first such cover within that section, so the click flips the flag.
        val noCoverIndex = (0 until CoverDataController.getItemCount(noCoverSection)).first { CoverDataController.getItem(noCoverSection, it)!!.useCover != useCoverBefore }
        sectionTiles(R.id.section_cover_listview, noCoverSection)[noCoverIndex].performClick()
        screen.fillIn(screen.slideUp, R.id.id_name_edittext, "Diary", R.id.id_done)

        // The renamed note stays first in the stored order.
        assertEquals(listOf("Diary") + SAMPLES, screen.stored())
        // As stored in the note's info file.
        val info = com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo.DocumentInfoLoader.load(DocumentManager.findFileItem(note, true)!!.getInfoPath())!!
        // The flag is read from the info file on disk, so it shows what was saved and not only
        // what is held in memory.
        assertEquals(!useCoverBefore, info.isUseCover())
    }

    /** [note]'s properties from its more-menu: the [tile]th template of the first section is chosen, Done, then [pages] in the question. */
    private fun changeTemplate(note: String, tile: Int, pages: Int) {
        // The rename button opens the same properties panel that is used for new notes.
        screen.itemMenu(note, R.id.id_btn_rename)
        screen.slideUp.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        screen.slideUp.layout(0, 0, 1200, 2400)
        screen.slideUp.findViewById<View>(R.id.id_page_thumbnail)!!.performClick()
        sectionTiles(R.id.section_template_listview, 0)[tile].performClick()
        // Done with a changed template opens a modal that asks which pages get the new template;
        // [pages] is the id of the answer to tap.
        screen.slideUp.findViewById<View>(R.id.id_done)!!.performClick()
        screen.idle(800)
        screen.modal.findViewById<View>(pages)!!.performClick()
        screen.idle(800)
    }

    private fun asset(name: String) = screen.activity.assets.open("Template/$name").readBytes()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the question shows template thumbnails from files, which only native graphics decode
    fun aNewTemplateGoesOnTheNotesOwnPagesOrOnAllPages() {
        screen.open()
        TemplateDataController.load(screen.activity)
        val note = screen.key("Untitled note")
        val before = templateKeys(note)

        // The default answer replaces the note's PDF with the template page but leaves its
        // template info keys unchanged.
        changeTemplate("Untitled note", 1, R.id.id_apply_template_default)
        val pdf = File(DocumentManager.findFileItem(note, true)!!.getDocumentName()!!)
        assertArrayEquals(asset("StandardPortraitYellowGraph.pdf"), pdf.readBytes())
        assertEquals(before, templateKeys(note))
        // The question closes once it has been answered.
        assertEquals(View.GONE, screen.modal.visibility)

        // Another note, for all its pages.
        screen.click(R.id.fab)
        screen.click(R.id.id_fab_quicknote, 1200)
        val other = screen.key("Untitled note (1)")
        // The all-pages answer rewrites both the PDF and the template info keys.
        changeTemplate("Untitled note (1)", 1, R.id.id_container_template_all)
        assertEquals(listOf("StandardPortraitYellowGraph"), templateKeys(other))
        assertArrayEquals(asset("StandardPortraitYellowGraph.pdf"), File(DocumentManager.findFileItem(other, true)!!.getDocumentName()!!).readBytes())
    }

    /** Opens the new-note panel from the add button with a finger, as laid out on the screen. */
    private fun openNewNotePanel() {
        // Taps go through the window's touch dispatch, so they reach whatever view lies on top at
        // each spot.
        screen.touch(screen.view(R.id.fab))
        screen.touch(screen.view(R.id.id_fab_newnote))
        screen.idle(1200)
    }

    @Test
    fun twoNewNotesFromTheAddButtonEachLeaveTheLibraryTakingTaps() {
        screen.open()
        // The empty name checks that a note still gets made, under the next free default name, as
        // the sorted list below shows.
        for (name in listOf("Biology notes", "")) {
            openNewNotePanel()
            screen.slideUp.findViewById<android.widget.EditText>(R.id.id_name_edittext)!!.setText(name)
            screen.touch(screen.slideUp.findViewById(R.id.id_done)!!)
            // A long idle, so the note is made and the processing overlay has time to hide.
            screen.idle(3000)
            // The "making the note" overlay is gone once the note is made.
            assertEquals(View.GONE, screen.view(R.id.id_default_processing_progress).visibility)
        }
        assertEquals(listOf("Biology notes") + SAMPLES + listOf("Untitled note", "Untitled note (1)"), screen.stored().sorted())
        // A tile's more button takes a finger's tap: its menu opens.
        screen.touch(screen.tile("Biology notes").findViewById(R.id.id_gridlist_bottom)!!)
        assertEquals(View.VISIBLE, screen.balloon.visibility)
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun theSizeBalloonOpensAtItsTabAndTheColourSwatchesShowWhole() {
        screen.open()
        TemplateDataController.load(screen.activity)
        openNewNotePanel()
        screen.touch(screen.slideUp.findViewById(R.id.id_page_thumbnail)!!)
        val section = screen.slideUp.findViewById<RecyclerView>(R.id.section_template_listview)!!.getChildAt(0)
        val colours = section.findViewById<ViewGroup>(R.id.ll_template_color_tab)!!
        assertTrue(colours.childCount > 0)
        // No colour swatch reaches below the bottom of its tab, so none is clipped.
        for (i in 0 until colours.childCount) assertTrue(colours.getChildAt(i).bottom <= colours.height)

        val tab = section.findViewById<View>(R.id.ll_template_size_tab)!!
        screen.touch(tab)
        val popup = screen.view(R.id.id_note_edit_ballon_popup_container)
        assertEquals(View.VISIBLE, popup.visibility)
        val box = popup.findViewById<View>(R.id.id_ballon_contents_wrapper)!!
        val arrow = popup.findViewById<View>(R.id.id_ballon_arrow_vert)!!
        fun rect(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.let { android.graphics.Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }
        val (tabAt, boxAt, arrowAt) = Triple(rect(tab), rect(box), rect(arrow))
        // The balloon stands just above its arrow, which points down at the size tab, and the arrow lies along the balloon.
        assertTrue("$boxAt $arrowAt $tabAt", boxAt.bottom in arrowAt.top - 12..arrowAt.bottom && arrowAt.bottom <= tabAt.top)
        // The arrow sits along the balloon's width, and the tab's middle falls within the arrow's
        // span.
        assertTrue("$boxAt $arrowAt", arrowAt.centerX() in boxAt.left..boxAt.right && tabAt.centerX() in arrowAt.left..arrowAt.right)
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun aFingerAnywhereOnASizeRowPicksItAndClosesTheBalloon() {
        screen.open()
        TemplateDataController.load(screen.activity)
        openNewNotePanel()
        screen.touch(screen.slideUp.findViewById(R.id.id_page_thumbnail)!!)
        // This is a lambda because picking a size rebinds the section, and an old reference could
        // show a stale label.
        val section = { screen.slideUp.findViewById<RecyclerView>(R.id.section_template_listview)!!.getChildAt(0) }
        val popup = screen.view(R.id.id_note_edit_ballon_popup_container)
        // Rows are found among the size list's children by their label, as the popup has laid them
        // out.
        fun sizeRow(size: String) = popup.findViewById<RecyclerView>(R.id.id_template_size_list)!!.let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.id_template_size_textview)!!.text == size }
        }
        // The size already picked, tapped by mistake: nothing changes and the balloon closes.
        screen.touch(section().findViewById(R.id.ll_template_size_tab)!!)
        // touch aims at the row's middle, so the tap counts for the row even away from its word.
        screen.touch(sizeRow("Tablet"))
        assertEquals(View.GONE, popup.visibility)
        assertEquals("Tablet", section().findViewById<TextView>(R.id.size_text)!!.text.toString())
        // The next tap reaches the tab again; a tap in the middle of a row, away from its word, picks it.
        screen.touch(section().findViewById(R.id.ll_template_size_tab)!!)
        assertEquals(View.VISIBLE, popup.visibility)
        screen.touch(sizeRow("Mobile"))
        assertEquals(View.GONE, popup.visibility)
        assertEquals("Mobile", section().findViewById<TextView>(R.id.size_text)!!.text.toString())
    }
}
