/*
 * Robolectric tests that drive the template picker of the new-note slide-up from the main screen.
 * They add custom templates by answering the system picker with a file, star templates and reorder
 * the favourites by a drag, check the size balloon and the apply-template question, and load the
 * template catalogue from the test backend. Each test goes through the MainScreen rule, which
 * supplies the activity, the slide-up, the modal and looper idling. The helpers force a fixed
 * slide-up layout so list tiles exist before they are looked up, and they send raw MotionEvents
 * for taps. openTemplatePicker or another opening of the slide-up must run before tiles or
 * noteEdit are used, since both search screen.slideUp.
 */
package com.belvirix.flexcilnote

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.drawing.model.StoragePaths
import app.mainui.UpdateTemplateCategoryTask
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.TemplateCustomDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateFavoriteDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateSubCategoryDataController
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.DragEventBuilder

/**
 * Custom templates, favourite templates and the template catalogue, run
 * from the main screen: FAB, new note, the template picker's tabs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class TemplateScreenTest {
    /**
     * The rule sets up the screen for each test, and its open() returns the MainActivity the
     * helpers below receive.
     */
    @get:Rule
    val screen = MainScreen()

    @Before
    fun emptyTemplateLists() {
        // The template lists are process-wide; each test starts from its own empty folder.
        TemplateCustomDataController.templateCustom.list.clear()
        // Without this, a star left by an earlier test in the same process would break the
        // favourites count of 2.
        TemplateFavoriteDataController.templateFavorite.list.clear()
    }

    /**
     * Measures and lays out the slide-up at exactly 1200 x 2400 px so its RecyclerViews have a
     * size and create child views. Without this, findViewByPosition returns null and tiles comes
     * back short.
     */
    private fun layoutSlideUp() {
        screen.slideUp.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        screen.slideUp.layout(0, 0, 1200, 2400)
    }

    /** A tap as a finger gives it: down and up on the view, with raw screen coordinates. */
    private fun tap(v: View) {
        // The down and the up share this downTime, so the view reads them as one gesture.
        val t = SystemClock.uptimeMillis()
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        // The up follows 40 ms after the down, well short of a long press.
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 40)) {
            // The event is built at a screen point 5 px inside the view's corner. offsetLocation
            // then moves the local x,y back to (5, 5) while the raw point stays on screen. For
            // example, a view at (100, 300) gives raw (105, 305) and local (5, 5).
            val event = MotionEvent.obtain(t, time, action, at[0] + 5f, at[1] + 5f, 0)
            event.offsetLocation(-at[0].toFloat(), -at[1].toFloat())
            v.dispatchTouchEvent(event)
        }
        // Lets the click and any animation it starts finish before the next step reads views.
        screen.idle(600)
    }

    /**
     * Holds a down at local (5, 5) while the looper runs for 1200 ms, past the platform long-press
     * timeout, then releases with the same downTime.
     */
    private fun longPress(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        screen.idle(1200)
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        screen.idle(300)
    }

    /**
     * Lays out again first, because a click can rebind or resize the list. mapNotNull drops
     * positions that were not laid out, so the result counts the tiles that exist on screen. In
     * the custom list, index 0 is the add tile and named templates follow it.
     */
    private fun tiles(list: Int): List<View> {
        layoutSlideUp()
        val recycler = screen.slideUp.findViewById<RecyclerView>(list)!!
        return (0 until recycler.adapter!!.itemCount).mapNotNull { recycler.layoutManager!!.findViewByPosition(it) }
    }

    /**
     * The NoteEditLayout is the edit body's parent. Its selectedTemplate shows the current pick,
     * and it receives the drag events.
     */
    private val noteEdit: NoteEditLayout
        get() = screen.slideUp.findViewById<View>(R.id.id_note_edit_body)!!.parent as NoteEditLayout

    /** FAB, new note, then the template picker from the page thumbnail. */
    private fun openTemplatePicker(): MainActivity {
        val main = screen.open()
        screen.click(R.id.fab)
        // The 1200 ms idle lets the new-note slide-up open before it is laid out.
        screen.click(R.id.id_fab_newnote, 1200)
        layoutSlideUp()
        // The layout comes first so the thumbnail has a screen position for tap's coordinates.
        tap(screen.slideUp.findViewById(R.id.id_page_thumbnail))
        return main
    }

    /**
     * Writes a 60 x 80 PNG into the app's external files dir, replacing any file of that name, to
     * serve as a picker result.
     */
    private fun image(name: String): File =
        File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name).also { f ->
            f.outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

    /** Presses the add tile's [source] button, answers the picker [action] with [file], names it. */
    private fun addCustom(main: MainActivity, source: Int, action: String, file: File, name: String) {
        // Tapping the add tile opens a balloon that offers the sources.
        tap(tiles(R.id.custom_template_listview)[0].findViewById(R.id.template_custom_image))
        screen.slideUp.findViewById<View>(R.id.custom_template_tab_ballon_popup_container)!!.findViewById<View>(source)!!.performClick()
        screen.idle()
        // Pops started-for-result activities until one has the wanted action, skipping the others.
        // If none matches, the sequence ends at null and first() throws.
        val pick = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == action }
        // Answers that request with RESULT_OK and the file's Uri, as a user's pick would.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The long idle covers importing the picked file before the name form is read.
        screen.idle(2000)
        // The name box is looked up on the activity, not in the slide-up.
        screen.activity.findViewById<EditText>(R.id.id_custom_template_name_edittext)!!.setText(name)
        (screen.slideUp as SlideUpContainerLayout).getInnerSlideupLayout()!!.findViewById<View>(R.id.id_done)!!.performClick()
        screen.idle(1000)
    }

    @Test
    fun customTemplatesAreMadeFromAPdfOrAnImageChosenAndDeleted() {
        // The pickers need the media permissions; the user granted them before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        val main = openTemplatePicker()
        screen.slideUp.findViewById<View>(R.id.tv_custom_template_tab)!!.performClick()
        screen.idle()

        // The PDF source answers an ACTION_GET_CONTENT request, while the image source answers
        // ACTION_PICK.
        addCustom(main, R.id.id_template_file_container, Intent.ACTION_GET_CONTENT, screen.pdf("Lab.pdf", 1), "Lab sheet")
        // No name typed: the template is called as the form says.
        addCustom(main, R.id.id_template_image_container, Intent.ACTION_PICK, image("board.png"), "")
        val stored = TemplateCustomDataController.templateCustom.list
        assertEquals(setOf("Lab sheet", "Unnamed template"), stored.map { it.name }.toSet())
        // Each stored template has its file copied under assetsPath/Template/userCustom with its
        // stored fileName.
        stored.forEach { assertTrue(it.name, File(StoragePaths.assetsPath, "Template/userCustom/${it.fileName}").isFile) }
        // Three tiles means the add tile plus the two templates.
        assertEquals(3, tiles(R.id.custom_template_listview).size)

        // A tap chooses the template for the new note.
        val lab = tiles(R.id.custom_template_listview).drop(1).first { it.findViewById<TextView>(R.id.id_template_custom_file_name).text == "Lab sheet" }
        tap(lab.findViewById(R.id.template_custom_image))
        assertEquals("Lab sheet", noteEdit.selectedTemplate?.name)

        // A long press selects it for editing; the bin deletes it.
        longPress(tiles(R.id.custom_template_listview).drop(1).first { it.findViewById<TextView>(R.id.id_template_custom_file_name).text == "Lab sheet" }.findViewById(R.id.template_custom_image))
        assertEquals(View.VISIBLE, screen.slideUp.findViewById<View>(R.id.ll_custom_template_edit_view)!!.visibility)
        screen.slideUp.findViewById<View>(R.id.iv_delete_custom_template)!!.performClick()
        screen.idle(600)
        assertEquals(listOf("Unnamed template"), TemplateCustomDataController.templateCustom.list.map { it.name })
        // Two tiles means the add tile plus the remaining template.
        assertEquals(2, tiles(R.id.custom_template_listview).size)
    }

    @Test
    fun starredTemplatesShowInFavouritesAndADragReordersThem() {
        // The PDF is made before the picker opens and then serves as the custom template's file.
        val grid = screen.pdf("Grid.pdf", 1)
        openTemplatePicker()
        // A custom template the user made before.
        TemplateCustomDataController.addCustomTemplate(image("grid.png").path, grid.path, "Grid") {}

        // Star the first built-in template, then the custom one.
        val builtIn = screen.children(R.id.section_template_listview)[0].findViewById<RecyclerView>(R.id.item_listview)!!
        // A 4000 px wide, exact layout lets the row create the tiles read by index below.
        builtIn.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        builtIn.layout(0, 0, 4000, 400)
        val first = builtIn.getChildAt(0)
        first.performClick()
        screen.idle()
        // Choosing a template rebinds the row, so it is laid out again before its favourite button
        // is looked up.
        builtIn.layout(0, 0, 4000, 400)
        builtIn.getChildAt(0).findViewById<View>(R.id.template_favorite_btn)!!.performClick()
        screen.idle()
        screen.slideUp.findViewById<View>(R.id.tv_custom_template_tab)!!.performClick()
        screen.idle()
        // Index 1 is the first custom template after the add tile. Choosing it shows its favourite
        // button.
        tap(tiles(R.id.custom_template_listview)[1].findViewById(R.id.template_custom_image))
        tiles(R.id.custom_template_listview)[1].findViewById<View>(R.id.template_favorite_btn)!!.performClick()
        screen.idle()

        screen.slideUp.findViewById<View>(R.id.tv_favorite_template_tab)!!.performClick()
        screen.idle()
        // Reads the favourites' names in the order they are displayed.
        fun shown() = tiles(R.id.favorite_template_listview).map { it.findViewById<TextView>(R.id.id_template_favorite_file_name).text.toString() }
        val before = shown()
        assertEquals(2, before.size)
        assertTrue(before.contains("Grid"))

        // Long press the second favourite and drop it on the first one's slot.
        longPress(tiles(R.id.favorite_template_listview)[1].findViewById(R.id.template_favorite_image))
        // The drop target is the first tile's in-between slot.
        val slot = tiles(R.id.favorite_template_listview)[0].findViewById<View>(R.id.id_between_item)
        val at = IntArray(2).also { slot.getLocationOnScreen(it) }
        val origin = IntArray(2).also { noteEdit.getLocationOnScreen(it) }
        // Drag coordinates are relative to noteEdit, which receives the events, so the slot's
        // centre is taken minus noteEdit's screen origin. For example, a slot at (300, 900) of
        // size 40 x 100 with noteEdit at (0, 200) gives (320, 750).
        val x = at[0] - origin[0] + slot.width / 2f
        val y = at[1] - origin[1] + slot.height / 2f
        // Sends the same sequence a system drag delivers: started, location, drop, ended.
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED)) {
            noteEdit.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build())
        }
        screen.idle()
        // With two favourites, dropping the second on the first one's slot swaps them. Both the
        // stored list and the display must show the reversed order.
        assertEquals(before.reversed(), TemplateFavoriteDataController.templateFavorite.list.map { it.name })
        assertEquals(before.reversed(), shown())
    }

    @Test
    fun templateSectionsNameTheirButtonsAndThePickedSizeStandsOut() {
        openTemplatePicker()
        val section = screen.children(R.id.section_template_listview)[0]
        val builtIn = section.findViewById<RecyclerView>(R.id.item_listview)!!
        builtIn.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        builtIn.layout(0, 0, 4000, 400)
        // A chosen template shows its favourite button.
        builtIn.getChildAt(0).performClick()
        screen.idle()
        // The click rebinds the row, so it is laid out again before visibility is read.
        builtIn.layout(0, 0, 4000, 400)
        assertTrue(builtIn.getChildAt(0).findViewById<View>(R.id.template_favorite_btn)!!.isShown)
        assertTrue(section.findViewById<View>(R.id.template_orientation)!!.isShown)
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(screen.slideUp))

        // In the size balloon the size shown is another colour than the other.
        section.findViewById<View>(R.id.ll_template_size_tab)!!.performClick()
        screen.idle()
        val sizes = screen.children(R.id.id_template_size_list).map { it.findViewById<TextView>(R.id.id_template_size_textview)!! }
        // Splits the size rows by whether their text matches the section's size label. single()
        // needs exactly one picked row and one other row, otherwise it throws.
        val (picked, other) = sizes.partition { it.text == section.findViewById<TextView>(R.id.size_text)!!.text }
        assertNotEquals(other.single().currentTextColor, picked.single().currentTextColor)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the question shows template thumbnails from files, which only native graphics decode
    fun theTemplateQuestionOnAnExistingNoteNamesItsChoices() {
        screen.open()
        // The rename entry of an existing note's item menu opens the slide-up for that note.
        screen.itemMenu("Untitled note", R.id.id_btn_rename)
        layoutSlideUp()
        screen.slideUp.findViewById<View>(R.id.id_page_thumbnail)!!.performClick()
        screen.idle()
        val tiles = screen.children(R.id.section_template_listview)[0].findViewById<RecyclerView>(R.id.item_listview)!!
        tiles.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        tiles.layout(0, 0, 4000, 400)
        // Child 1 is a built-in template other than the first. Done then raises the question for
        // the existing note.
        tiles.getChildAt(1).performClick()
        screen.slideUp.findViewById<View>(R.id.id_done)!!.performClick()
        screen.idle(800)

        // The question is shown in the modal, with a cancel button.
        assertTrue(screen.modal.findViewById<View>(R.id.id_cancel)!!.isShown)
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(screen.modal))
        // The two choices are pictures with their word.
        val words = listOf(R.id.id_apply_template_default, R.id.id_container_template_all).map { id ->
            val choice = screen.modal.findViewById<ViewGroup>(id)!!
            (0 until choice.childCount).map { choice.getChildAt(it) }.filterIsInstance<TextView>().single().text.toString()
        }
        // Each choice must hold exactly one TextView child, or single() throws.
        assertEquals(listOf("This page", "All pages"), words)
    }

    @Test
    fun templateCatalogueIsLoadedFromTheTemplateServerForASignedInUser() {
        // Cleared so the mapping comes only from this test's backend categories.
        TemplateSubCategoryDataController.subCategoryMap.clear()
        screen.backend.addTemplateCategory("sc-lab", "Lab", 2, listOf("template.premium.lab1", "template.premium.lab2"))
        screen.backend.addTemplateCategory("sc-plan", "Planning", 1, listOf("template.premium.week"))
        // The start's refresh reads the session on a background thread while onCreate signs the
        // refused account out, so which comes first is a race: the start only loads the stored
        // list today, and the returning user's session runs the start's refresh.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("belvirix_settings", android.content.Context.MODE_PRIVATE)
        // Marks the stored catalogue as needing a refresh in the settings preferences before the
        // start.
        TemplateSubCategoryDataController.setDataNeedRefresh(prefs)
        val main = screen.open()
        app.education2.EduTestAccounts.logIn(main, "library@school.example")
        // runBlocking runs the update task on the test thread, and the lambda reloads the stored
        // list once it completes.
        runBlocking { UpdateTemplateCategoryTask(main) { TemplateSubCategoryDataController.load() }.run() }
        // Each product id maps to the id of the category it was added under.
        assertEquals("sc-plan", TemplateSubCategoryDataController.getSubCategory("template.premium.week"))
        assertEquals("sc-lab", TemplateSubCategoryDataController.getSubCategory("template.premium.lab2"))
        // Kept on the device for the next start.
        assertTrue(File(StoragePaths.templateSubcategoryListPath).readText().contains("sc-plan"))
    }
}
