package com.belvirix.flexcilnote

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import app.document.core.DocumentManager
import app.trash.TrashFragment
import com.belvirix.flexcilnote.edu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The main screen's library on a phone and its tiles on a tablet, and on a phone selection mode's actions in the library and the trash, with a finger's taps. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class PhoneMainScreenTest {
    @get:Rule
    val screen = MainScreen()

    private fun rect(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }

    private val screenWidth get() = screen.activity.window.decorView.width

    /** The tile's words each show whole on their own line, and the tile's buttons lie inside it. */
    private fun assertReadable(tile: View) {
        for (id in listOf(R.id.id_gridlist_gridfilesize, R.id.id_gridlist_griddate)) {
            val text = tile.findViewById<TextView>(id)!!
            assertEquals(text.text.toString(), 1, text.lineCount)
            assertTrue(text.text.toString(), text.paint.measureText(text.text.toString()) <= text.width)
        }
        for (id in listOf(R.id.id_gridlist_listfarvorite, R.id.id_gridlist_bottom)) assertTrue(rect(tile).contains(rect(tile.findViewById(id)!!)))
    }

    /** The grid/list button lies on the screen, as wide as its word. */
    private fun assertGridListWhole() {
        val gridList = screen.view(R.id.id_btn_gridlist_toggle) as android.widget.ImageView
        assertTrue(rect(gridList).right <= screenWidth && gridList.width >= gridList.drawable.intrinsicWidth)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneTheLibraryHasTheWidthAndTheSideMenuOpensFromItsButton() {
        screen.open()
        screen.addPdf("Chemistry report")
        val library = screen.view(R.id.sidemenu_fragmentContainer)
        assertEquals(screenWidth, library.width)
        assertReadable(screen.tile("Chemistry report"))
        assertGridListWhole()
        // The title shows whole, clear of Menu and Search.
        val title = screen.view(R.id.navigation_title) as TextView
        assertTrue(title.paint.measureText(title.text.toString()) <= title.width)
        assertFalse(screen.overlap(title, screen.view(R.id.id_sidemenu_toggle_btn)) || screen.overlap(title, screen.view(R.id.id_searching_btn)))

        // The menu button opens the side menu; its entries take taps.
        screen.touch(screen.view(R.id.id_sidemenu_toggle_btn))
        screen.idle(600)
        val trash = screen.view(R.id.id_fragment_trash_btn)
        assertTrue(rect(trash).right <= screenWidth && trash.isShown)
        screen.touch(trash)
        assertTrue(screen.activity.currentFragment is TrashFragment)
        // Closed again, the trash has the width.
        screen.touch(screen.view(R.id.id_sidemenu_toggle_btn))
        screen.idle(600)
        assertEquals(screenWidth, library.width)
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun onATabletTheTilesShowSizeAndDateWholeAndTheMoreBalloonStandsOverItsButton() {
        screen.open()
        screen.addPdf("Chemistry report")
        assertGridListWhole()
        val tile = screen.tile("Sample Art Travel")
        assertReadable(tile)

        val more = tile.findViewById<View>(R.id.id_gridlist_bottom)!!
        // Measured before the tap: the balloon's opening binds the tiles again.
        val at = rect(more)
        screen.touch(more)
        val box = rect(screen.balloon.findViewById(R.id.id_ballon_contents_wrapper)!!)
        val arrow = rect(screen.balloon.findViewById(R.id.id_ballon_arrow_vert)!!)
        // The arrow points at the button from the middle of the balloon's edge.
        assertTrue("$box $arrow", arrow.centerX() in at.left..at.right)
        assertTrue("$box $arrow", Math.abs(arrow.centerX() - box.centerX()) <= box.width() / 4)
    }

    /** [name]'s tile as [list] lays it out on the screen. */
    private fun tileIn(list: Int, name: String): View {
        screen.idle(100)
        val recycler = screen.view(list) as androidx.recyclerview.widget.RecyclerView
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { (it.findViewById<TextView>(R.id.id_gridlist_gridtitle) ?: it.findViewById(R.id.gridlist_listtitle))?.text?.toString() == name }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneItemsPickedInSelectionModeGoToTheTrashFromDeleteTappedByFinger() {
        val main = screen.open()
        screen.addPdf("Paris")
        screen.addPdf("Oslo")

        screen.touch(screen.view(R.id.id_doc_editing_btn))
        screen.touch(tileIn(R.id.recyclerview_filelist, "Paris"))
        screen.touch(tileIn(R.id.recyclerview_filelist, "Oslo"))
        val delete = screen.view(R.id.id_doc_trash)
        assertTrue(delete.width >= 40 * delete.resources.displayMetrics.density && rect(delete).right <= screenWidth)
        screen.touch(delete)
        assertEquals(SAMPLES + "Untitled note", screen.stored())
        assertEquals(setOf("Paris", "Oslo"), DocumentManager.getTrashItemList().map { it.item.getName() }.toSet())
        assertFalse(main.isEditMode())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneAnItemPickedInTheTrashComesBackFromRestoreTappedByFinger() {
        val main = screen.open()
        screen.addPdf("Rome")
        screen.addPdf("Paris")
        screen.itemMenu("Rome", R.id.id_btn_delete)
        screen.itemMenu("Paris", R.id.id_btn_delete)
        screen.click(R.id.id_fragment_trash_btn, 1000)
        assertTrue(main.currentFragment is TrashFragment)

        screen.touch(screen.view(R.id.id_doc_editing_btn))
        screen.touch(tileIn(R.id.recyclerview_trashfilelist, "Rome"))
        screen.touch(screen.view(R.id.id_doc_trash_restore))
        // It asks first.
        screen.touch(screen.modal.findViewById(R.id.id_confirm)!!)
        assertEquals(listOf("Rome") + SAMPLES + "Untitled note", screen.stored())
        assertEquals(listOf("Paris"), DocumentManager.getTrashItemList().map { it.item.getName() })
    }
}
