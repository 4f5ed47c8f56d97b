/*
 * Keeps process-wide caches for open PDF documents: a session and a page list per document key,
 * both built on demand from the FileItem that documentList resolves for that key. openDocument and
 * getNoteList fill the two maps on a miss, and closeDocument clears them for a key. The getters
 * under other names read the same maps without loading anything. On first use the object also
 * scans the template folder into templateFiles.
 */
package app.pdf.session

import android.util.ArrayMap
import app.drawing.model.StoragePaths
import app.fileitem.FileItem
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import java.io.File

object CacheRegistry {

    /**
     * findDocumentItem searches this list, so a key can only be opened while some item here
     * resolves it.
     */
    var documentList: MutableList<FileItem> = mutableListOf()
    val documentCache = ArrayMap<String, PdfDocumentSession>()
    val noteListCache = ArrayMap<String, List<DocumentPage>>()

    val templateFiles: ArrayList<TemplateNote> = ArrayList()
    var templatesLoaded: Boolean = false
    var templatesLoading: Boolean = false

    /** Debug switches: trim the screen caches of pages that are not visible. Off unless set. */
    var memCheckEnabled: Boolean = false
    var clearUnvisibleEnabled: Boolean = false

    init {
        initTemplates()
    }

    /**
     * Does nothing unless a session is cached for the key. In that case the session is reset after
     * it leaves the map, and its page list is dropped too. A page list that getNoteList cached
     * without a session stays.
     */
    fun closeDocument(docKey: String) {
        if (documentCache.containsKey(docKey)) {
            val documentFile = documentCache.get(docKey)
            documentCache.remove(docKey)
            if (documentFile != null) {
                documentFile.resetSession()
            }
            noteListCache.remove(docKey)
        }

    }

    /**
     * Returns the cached session, or builds one from the matching FileItem and caches its page
     * list as well. loadPages gets an empty directory string when the item has no document, and a
     * null page list is not cached. Returns null when nothing in documentList matches.
     */
    fun openDocument(documentKey: String): PdfDocumentSession? {
        val documentDocFile = documentCache.get(documentKey)
        if (documentDocFile != null) {
            return documentDocFile
        }

        findDocumentItem(documentKey)?.let { file ->
            val session = PdfDocumentSession(file)
            documentCache.put(documentKey, session)

            val dir = file.document?.getDocumentDir() ?: ""
            val noteList = DocumentPage.loadPages(dir)
            if (noteList != null) {
                noteListCache.put(documentKey, noteList)
            }

          return session
        }

        return null
    }

    /**
     * A null result is never cached, so each later call tries the load again.
     */
    fun getNoteList(documentKey: String): List<DocumentPage>? {
        val noteList = noteListCache.get(documentKey)
        if (noteList == null) {
            findDocumentItem(documentKey)?.let { doc ->
                val documentDir = doc.document?.getDocumentDir() ?: ""
                val pages = DocumentPage.loadPages(documentDir)
                if (pages != null) {
                    noteListCache.put(documentKey, pages)
                }
            }
        }
        return noteListCache.get(documentKey)
    }

    /**
     * Returns the rotation of the first page whose key equals pageKey. It returns 0f when the
     * page, the list or the document is missing.
     */
    fun getPageScale(docKey: String, pageKey: String): Float {

        getNoteList(docKey)?.let { list ->
            for (i in list) {
                if (i.key == pageKey) {
                    return i.rotation
                }
            }
        }
        return 0f
    }

    /**
     * Walks a copy of documentList and returns the first non-null findByDocumentKey result, in
     * list order.
     */
    // The names the search start-up reads the same state by.
    val fileItems: List<FileItem> get() = documentList
    fun findFileItem(docKey: String): FileItem? = findDocumentItem(docKey)
    /**
     * Unlike openDocument, these two only read the cache and never create a session.
     */
    fun getSession(docKey: String): PdfDocumentSession? = documentCache[docKey]
    fun getDocument(docKey: String): PdfDocumentSession? = documentCache[docKey]

    /** The caches under the names the editor's page rotation uses. */
    val pdfSessions: ArrayMap<String, PdfDocumentSession> get() = documentCache
    val pageLists: ArrayMap<String, List<DocumentPage>> get() = noteListCache

    fun findDocumentItem(docKey: String): FileItem? {
        // The loop runs over a snapshot, so changes to documentList made while it runs cannot
        // disturb the iteration.
        val newList = documentList.toList()
        for (item in newList) {
            return item.findByDocumentKey(docKey) ?: continue
        }

        return null
    }

    /**
     * When linkedKeys is non-null, each of its keys is opened (values are ignored) and startDocKey
     * is not used. An empty map therefore tags no document; only a null map falls back to
     * startDocKey.
     */
    fun attachAudio(audioKey: String, startDocKey: String, linkedKeys: Map<String, *>?) {
        linkedKeys?.let {
            for ((docKey, _) in it) {
                val session = this.openDocument(docKey) ?: continue
                session.addAudioKey(audioKey)
            }
        } ?: run {
            openDocument(startDocKey)?.addAudioKey(audioKey)
        }
    }

    /**
     * Appends one TemplateNote per regular file in belvirixPath/Assets/Template, storing the bare
     * entry name, not the joined path. It does not clear the list first, and a missing folder adds
     * nothing.
     */
    fun loadTemplateList() {
        val prefix = StoragePaths.belvirixPath
        val path = String.format("%s/%s", String.format("%s/%s", prefix, "Assets"), "Template")
        val templateDir = File(path)
        if (!templateDir.isDirectory) {
            return // file is not directory error
        }
        val templates = templateDir.list() ?: return
        for (templateName in templates) {
            val filePath = String.format("%s/%s", path, templateName)
            val file = File(filePath).takeIf { it.exists() && it.isFile } ?: continue
            templateFiles.add(TemplateNote(templateName, file.length()))
        }
    }

    /**
     * Clearing right before loadTemplateList leaves templateFiles holding only that scan's
     * entries.
     */
    fun initTemplates() {

        templateFiles.clear()
        val prefix = StoragePaths.belvirixPath
        val path = String.format("%s/%s", String.format("%s/%s", prefix, "Assets"), "Template")
        val templateDir = File(path)
        if (templateDir.isDirectory) {
            val templates = templateDir.list() ?: return
            for (templateName in templates) {
                val filePath = String.format("%s/%s", path, templateName)
                val file = File(filePath).takeIf { it.exists() && it.isFile } ?: continue
                templateFiles.add(TemplateNote(templateName, file.length()))
            }
        }

        templateFiles.clear()
        loadTemplateList()
    }
}
