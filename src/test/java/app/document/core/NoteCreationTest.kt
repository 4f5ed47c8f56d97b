package app.document.core

import app.documents.DocumentsFragment
import app.drawing.model.StoragePaths
import app.pdf.session.CacheRegistry
import app.settings.ConfigManager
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

/** New notes from the template and cover catalogue (4.1, 4.2, 4.6), custom and favourite templates (4.4, 4.5). */
@RunWith(RobolectricTestRunner::class)
class NoteCreationTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StoragePaths.initPaths(context, "user")
        File(StoragePaths.documentsPath).mkdirs()
        CacheRegistry.documentList = mutableListOf()
        TemplateDataController.load(context)
        CoverDataController.load()
    }

    @After
    fun tearDown() {
        DocumentsFragment.currentFileKey = null
    }

    private fun templateKeys(itemKey: String): List<String> {
        val doc = DocumentManager.findFileItem(itemKey, true)!!.document!!
        return DocumentManager.loadTemplateInfo(doc.getTemplateInfoPath()).entries.map { it.key }
    }

    @Test
    fun newNoteIsMadeFromTheChosenTemplateAndCoverInTheOpenFolder() {
        val template = TemplateDataController.getDefaultItem()!!
        val cover = CoverDataController.getItem(1, 0)!!
        val folder = DocumentManager.createFileItem(null, 0, "Biology", null, true)

        val note = DocumentManager.createNoteFromTemplate(context, folder, "Cells", cover, template)!!
        val item = DocumentManager.findFileItem(folder, true)!!.getChildren()!!.single()
        assertEquals(note, item.getKey())
        assertEquals("Cells", item.getName())
        assertTrue(item.isNote())
        assertEquals(1, DocumentManager.getDocumentInfo(item.document!!.getKey())!!.pages!!.size)
        // The note remembers its template page, and the next quick note starts from the same choice.
        assertEquals(listOf(template.key), templateKeys(note))
        assertEquals(template.fileName, TemplateDataController.getRecentItem()!!.fileName)
        assertEquals(cover.key, ConfigManager.viewerSettings.getRecentCoverKey())
    }

    @Test
    fun quickNoteGoesIntoTheOpenFolderAndTheRecentList() {
        val folder = DocumentManager.createFileItem(null, 0, "Maths", null, true)
        DocumentsFragment.currentFileKey = folder
        val first = DocumentManager.createUntitledNote(context)!!
        val second = DocumentManager.createUntitledNote(context)!!
        val names = DocumentManager.getFragmentDocuments(DocumentManager.findFileItem(folder, true)).map { it.getName() }
        assertEquals(listOf("Untitled note", "Untitled note (1)"), names.sorted())
        assertTrue(DocumentManager.findFileItem(first, true)!!.isNote())
        assertEquals(listOf(TemplateDataController.getDefaultItem()!!.key), templateKeys(second))
        // The library's recent list shows it first.
        assertEquals(second, DocumentManager.getRecentItems().first().getKey())
    }

    @Test
    fun customTemplateFromPdfMakesNotesAndIsDeletedWithItsFavourite() {
        val source = tmp.newFile("lab.pdf")
        PDDocument().use { pd -> pd.addPage(PDPage(PDRectangle(500f, 300f))); pd.save(source) }
        val thumb = tmp.newFile("lab.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        TemplateCustomDataController.templateCustom.list.clear()
        TemplateFavoriteDataController.templateFavorite = TemplateFavorite()

        var finished = false
        TemplateCustomDataController.addCustomTemplate(thumb.path, source.path, "Lab sheet", { finished = true })
        assertTrue(finished)
        val custom = TemplateCustomDataController.templateCustom.list.single()
        assertEquals("Lab sheet", custom.name)
        val stored = File(StoragePaths.assetsPath, StoragePaths.UserCustomPaths.USER_CUSTOM_TEMPLATE_DIR + "/" + custom.fileName)
        assertTrue(stored.isFile)

        val note = DocumentManager.createNoteFromTemplate(context, null, "Experiment", CoverDataController.getNoCoverItem()!!, custom)!!
        assertEquals(listOf(custom.key), templateKeys(note))

        // A favourite survives a reload of its list; deleting the template drops the favourite too.
        TemplateFavoriteDataController.addFavoriteList(custom, true)
        TemplateFavoriteDataController.templateFavorite = TemplateFavorite()
        TemplateFavoriteDataController.load()
        assertTrue(TemplateFavoriteDataController.isExistFavorite(custom.fileName))
        TemplateCustomDataController.deleteItems(context, mutableListOf(custom.key), true, {})
        assertTrue(TemplateCustomDataController.templateCustom.list.isEmpty())
        assertFalse(stored.exists())
        assertFalse(TemplateFavoriteDataController.isExistFavorite(custom.fileName))
        assertNotNull(DocumentManager.findFileItem(note, true))
    }
}
