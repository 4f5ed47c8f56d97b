package app.document.core

import app.documents.DocumentsFragment
import app.drawing.model.DocumentKind
import app.drawing.model.StoragePaths
import app.filemanager.option.DocumentSortType
import app.pdf.session.CacheRegistry
import app.pdf.settings.AppSettings
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library's own operations as the main screen runs them through DocumentManager: folders (3.1,
 * 3.3-3.5, 3.10), duplicate (3.6), favourites (3.9), trash (3.8, 3.12-3.14), lost documents (3.15) and import (5.1, 5.2, 5.4).
 */
@RunWith(RobolectricTestRunner::class)
class DocumentLibraryTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        StoragePaths.initPaths(RuntimeEnvironment.getApplication(), "user")
        File(StoragePaths.documentsPath).mkdirs()
        CacheRegistry.documentList = mutableListOf()
        DocumentManager.documentItems.clear()
        DocumentManager.favoriteListManager.items.clear()
        AppSettings.documentSettings.setDocumentSortType(DocumentSortType.NAME_U)
    }

    /** A PDF of [pages] pages, 300 x 400 pt, locked with [password] when one is given. */
    private fun pdf(name: String, pages: Int, password: String? = null): String {
        val file = tmp.newFile(name)
        PDDocument().use { pd ->
            repeat(pages) { pd.addPage(PDPage(PDRectangle(300f, 400f))) }
            if (password != null) {
                pd.protect(StandardProtectionPolicy("owner-$password", password, AccessPermission()).apply { encryptionKeyLength = 128 })
            }
            pd.save(file)
        }
        return file.path
    }

    private fun import(path: String, folderKey: String?): String =
        DocumentManager.importDocument(path, "", DocumentKind.type_pdf, null, folderKey, null, null, null)!!

    private fun pageCount(itemKey: String): Int {
        val docKey = DocumentManager.findFileItem(itemKey, true)!!.document!!.getKey()
        return DocumentManager.getDocumentInfo(docKey)!!.pages!!.size
    }

    @Test
    fun foldersAreCreatedRenamedMovedSortedAndKeptOnDisk() {
        val maths = DocumentManager.createFileItem(null, 2, "Maths", null, true)
        val twin = DocumentManager.createFileItem(null, 0, "Maths", null, true)
        val art = DocumentManager.createFileItem(null, 99, "Art", null, true)
        // A second folder of the same name is numbered; an unknown colour index falls back to blue.
        assertEquals(listOf("Art", "Maths", "Maths (1)"), DocumentManager.getFragmentDocuments(null).map { it.getName() })
        assertEquals("Green", DocumentManager.findFileItem(maths, true)!!.getColor())
        assertEquals("Blue", DocumentManager.findFileItem(art, true)!!.getColor())

        DocumentManager.renameFileItem(5, twin, "Physics")
        val physics = DocumentManager.findFileItem(twin, true)!!
        assertEquals("Physics", physics.getName())
        assertEquals("Red", physics.getColor())

        // Folders come before documents in the listing.
        val doc = import(pdf("Notes.pdf", 1), null)
        assertEquals(listOf("Art", "Maths", "Physics", "Notes"), DocumentManager.getFragmentDocuments(null).map { it.getName() })

        // Into a folder (nested), then nowhere: a document is no folder.
        assertEquals(0, DocumentManager.detachFileItems(maths, listOf(physics.getKey(), doc)))
        assertEquals(-1, DocumentManager.detachFileItems(doc, listOf(art)))
        val mathsItem = DocumentManager.findFileItem(maths, true)!!
        assertEquals(listOf("Physics", "Notes"), DocumentManager.getFragmentDocuments(mathsItem).map { it.getName() })
        assertEquals(listOf("Art", "Maths"), DocumentManager.getFragmentDocuments(null).map { it.getName() })
        assertEquals(3, DocumentManager.countAllFolders())

        // Back to the top, then the saved list read anew gives the same tree.
        assertEquals(0, DocumentManager.detachFileItems(null, listOf(doc)))
        CacheRegistry.documentList = mutableListOf()
        DocumentManager.loadDocumentList(false)
        assertEquals(listOf("Art", "Maths", "Notes"), DocumentManager.getFragmentDocuments(null).map { it.getName() })
        assertEquals("Physics", DocumentManager.findFileItem(physics.getKey(), true)!!.getName())
        assertEquals(1, pageCount(doc))
    }

    @Test
    fun documentIsDuplicatedTrashedRestoredAndDeleted() {
        val folder = DocumentManager.createFileItem(null, 0, "History", null, true)
        val doc = import(pdf("Rome.pdf", 3), folder)
        assertTrue(DocumentManager.duplicateFileItem(doc, folder))
        val copy = DocumentManager.getFragmentDocuments(DocumentManager.findFileItem(folder, true)).single { it.getKey() != doc }
        assertEquals("Rome (1)", copy.getName())
        assertEquals(3, pageCount(copy.getKey()))

        // To the trash (the item popup's delete): gone from its folder, listed in the trash, and the
        // trash list is saved.
        DocumentsFragment().deleteFileItem(doc, false)
        assertNull(DocumentManager.findFileItem(doc, true))
        assertEquals(listOf("Rome"), DocumentManager.getTrashItemList().map { it.item.getName() })
        DocumentManager.documentItems.clear()
        DocumentManager.loadTrashList()
        assertEquals(listOf(doc), DocumentManager.getTrashItemList().map { it.item.getKey() })

        // Restored into its folder again.
        DocumentManager.removeFileItem(doc)
        assertTrue(DocumentManager.getTrashItemList().isEmpty())
        assertEquals(listOf("Rome", "Rome (1)"), DocumentManager.getFragmentDocuments(DocumentManager.findFileItem(folder, true)).map { it.getName() })

        // Deleted for good from the trash: its files go too, the copy's stay.
        val docDir = File(DocumentManager.findFileItem(doc, true)!!.getDocumentDirPath())
        assertTrue(docDir.isDirectory)
        DocumentsFragment().deleteFileItem(doc, false)
        DocumentManager.deletePermanently(doc)
        assertTrue(DocumentManager.getTrashItemList().isEmpty())
        assertFalse(docDir.exists())
        assertTrue(File(copy.getDocumentDirPath()).isDirectory)
    }

    @Test
    fun starOnATileTogglesTheFavouriteLists() {
        val folder = DocumentManager.createFileItem(null, 0, "Music", null, true)
        val doc = import(pdf("Scales.pdf", 1), folder)
        val screen = DocumentsFragment()

        screen.onFileItemChecked(doc)
        assertEquals(listOf(doc), DocumentManager.getFavorites().map { it.getKey() })
        assertEquals(listOf(doc), DocumentManager.favoriteListManager.items.map { it.getKey() })
        screen.onFileItemChecked(doc)
        assertTrue(DocumentManager.getFavorites().isEmpty())
        assertTrue(DocumentManager.favoriteListManager.items.isEmpty())
    }

    @Test
    fun documentsMissingFromTheListAreFoundForRecovery() {
        val kept = import(pdf("Kept.pdf", 1), null)
        val lost = import(pdf("Lost.pdf", 1), null)
        val lostKey = DocumentManager.findFileItem(lost, true)!!.document!!.getKey()
        CacheRegistry.documentList.removeAll { it.getKey() == lost }
        // A folder without a readable info file is no document.
        File(StoragePaths.documentsPath, "not-a-document").mkdirs()
        assertEquals(listOf(lostKey), DocumentManager.listOrphanDocuments())
        assertNotNull(DocumentManager.findFileItem(kept, true))
    }

    @Test
    fun lockedPdfIsImportedLockedAndOpensWithItsPassword() {
        val item = import(pdf("Exam.pdf", 2, password = "secret"), null)
        val fileItem = DocumentManager.findFileItem(item, true)!!
        assertTrue(fileItem.isLockedPdf())
        // The password prompt passes the document's attachment key (PasswordPromptAction).
        val attachmentKey = fileItem.document!!.getDecryptedAttachments().keys.first()
        assertFalse(DocumentManager.checkDocumentPassword(item, attachmentKey, "wrong"))
        assertTrue(DocumentManager.findFileItem(item, true)!!.isLockedPdf())
        assertTrue(DocumentManager.checkDocumentPassword(item, attachmentKey, "secret"))
        assertFalse(DocumentManager.findFileItem(item, true)!!.isLockedPdf())
        assertEquals(2, pageCount(item))
    }

    @Test
    fun inkInAnImportedPdfBecomesAnEditableObjectOnlyWhileTheSettingIsOn() {
        val file = tmp.newFile("Marked.pdf")
        PDDocument().use { pd ->
            val page = PDPage(PDRectangle(300f, 400f))
            pd.addPage(page)
            page.annotations.add(PDAnnotationInk().apply {
                rectangle = PDRectangle(40f, 40f, 120f, 120f)
                color = PDColor(floatArrayOf(1f, 0f, 0f), PDDeviceRGB.INSTANCE)
                inkList = arrayOf(floatArrayOf(50f, 50f, 100f, 120f, 150f, 60f))
                constructAppearances(pd)
            })
            pd.save(file)
        }
        val settings = AppSettings.extraSettings
        fun objectsOf(item: String): List<*> {
            val doc = DocumentManager.findFileItem(item, true)!!.document!!
            val page = DocumentManager.getDocumentInfo(doc.getKey())!!.pages!!.single()
            return app.pagestore.PageObjectStore.ObjectFileIo.getPageObjects(doc.getObjectsDir(), page.getKey())
        }
        settings.useImportObjects = true
        settings.importDrawings = true
        assertEquals(1, objectsOf(import(file.path, null)).size)
        settings.importDrawings = false
        assertTrue(objectsOf(import(file.path, null)).isEmpty())
        settings.importDrawings = true
    }
}
