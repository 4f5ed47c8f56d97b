/*
 * Takes a custom template through its whole life: it is made from a one-page PDF and a thumbnail,
 * used to create a note, stored as a favourite and reloaded, and then deleted. setUp runs before
 * each test and points storage at the "user" folder, makes the documents folder, empties the
 * document list and loads template and cover data. tearDown resets the current file key
 * afterwards. templateKeys reads back which templates a note's template info lists.
 */
package app.document.core

import app.documents.DocumentsFragment
import app.drawing.model.StoragePaths
import app.pdf.session.CacheRegistry
import com.belvirix.flexcilnote.ui.publicdata.CoverDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateCustomDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateFavoriteDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateFavorite
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Custom and favourite templates through their data controllers; new notes from the
 * library run from the main screen in NoteScreenTest.
 */
@RunWith(RobolectricTestRunner::class)
class NoteCreationTest {

    /**
     * Gives each test fresh files for the source PDF and the thumbnail, which are deleted when the
     * test ends.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so the application is looked up at each use.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The paths must be set first, because documentsPath is read on the next line.
        StoragePaths.initPaths(context, "user")
        File(StoragePaths.documentsPath).mkdirs()
        // A new empty list, so documents left over from earlier tests are not in the registry.
        CacheRegistry.documentList = mutableListOf()
        TemplateDataController.load(context)
        CoverDataController.load()
    }

    @After
    fun tearDown() {
        // Resets the static current file key so that a value left by this test does not reach the
        // next one.
        DocumentsFragment.currentFileKey = null
    }

    /**
     * Finds the note's file item and loads its template info file, returning the entry keys in
     * order; the !! fail the test when the note or its document is missing.
     */
    private fun templateKeys(itemKey: String): List<String> {
        val doc = DocumentManager.findFileItem(itemKey, true)!!.document!!
        return DocumentManager.loadTemplateInfo(doc.getTemplateInfoPath()).entries.map { it.key }
    }

    @Test
    fun customTemplateFromPdfMakesNotesAndIsDeletedWithItsFavourite() {
        val source = tmp.newFile("lab.pdf")
        // A single 500 by 300 page is the template's source.
        PDDocument().use { pd -> pd.addPage(PDPage(PDRectangle(500f, 300f))); pd.save(source) }
        // Any bytes will do for the thumbnail, since only its path is passed on.
        val thumb = tmp.newFile("lab.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Both lists start empty, so single() below finds only the template made here.
        TemplateCustomDataController.templateCustom.list.clear()
        TemplateFavoriteDataController.templateFavorite = TemplateFavorite()

        var finished = false
        // The callback must run before the call returns, as the next assertion requires.
        TemplateCustomDataController.addCustomTemplate(thumb.path, source.path, "Lab sheet", { finished = true })
        assertTrue(finished)
        val custom = TemplateCustomDataController.templateCustom.list.single()
        assertEquals("Lab sheet", custom.name)
        // The template's PDF is expected as a file named by its fileName under the assets' custom
        // template folder.
        val stored = File(StoragePaths.assetsPath, StoragePaths.UserCustomPaths.USER_CUSTOM_TEMPLATE_DIR + "/" + custom.fileName)
        assertTrue(stored.isFile)

        // Uses the no-cover item and the custom template; the note's item key comes back for
        // templateKeys and findFileItem.
        val note = DocumentManager.createNoteFromTemplate(context, null, "Experiment", CoverDataController.getNoCoverItem()!!, custom)!!
        assertEquals(listOf(custom.key), templateKeys(note))

        // A favourite survives a reload of its list; deleting the template drops the favourite too.
        TemplateFavoriteDataController.addFavoriteList(custom, true)
        // An empty favourite list is put in place and then loaded, so the check below only passes
        // if the favourite was written to storage.
        TemplateFavoriteDataController.templateFavorite = TemplateFavorite()
        TemplateFavoriteDataController.load()
        assertTrue(TemplateFavoriteDataController.isExistFavorite(custom.fileName))
        // After deletion the template list is empty, its stored file is gone and so is its
        // favourite, while the note made from it still exists.
        TemplateCustomDataController.deleteItems(context, mutableListOf(custom.key), true, {})
        assertTrue(TemplateCustomDataController.templateCustom.list.isEmpty())
        assertFalse(stored.exists())
        assertFalse(TemplateFavoriteDataController.isExistFavorite(custom.fileName))
        assertNotNull(DocumentManager.findFileItem(note, true))
    }
}
