package app.pdf.session

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.SizeF
import app.fileitem.FileItem
import app.pdf.document.PdfDocumentHolder
import bookmark.Bookmark
import bookmark.Outline
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink
import java.io.File

/**
 * An open document: its info, its page list (pages.index) and the references and outlines read
 * while it is open. Each page points into one of the PDF attachments that FileHelper holds, and
 * the session draws a page by rendering that attachment page.
 */
class PdfDocumentSession(val fileItem: FileItem, info: DocumentInfo? = fileItem.document) {

    var document: DocumentInfo? = info
    val documentInfo: DocumentInfo? get() = document

    /** Set when the page list on disk changed under the session; the view reopens it. */
    var dirty = false

    var pages: MutableList<DocumentPage>? = loadPages()
    val pageList: List<DocumentPage>? get() = pages

    /** References whose source side (a highlight) or destination side (a link) is in this document. */
    var highlightRefs: ArrayList<ReferenceLink>? = ArrayList()
    var noteRefs: ArrayList<ReferenceLink>? = ArrayList()
    /** Scraps kept from this document's highlights (knowledge boxes): its highlight references. */
    val knowledgeBoxes: ArrayList<ReferenceLink>? get() = highlightRefs
    var namedDests: ArrayList<Bookmark>? = document?.let { Bookmark.BookmarkReader.readBookmarks(it.getBookmarkDir()) } ?: ArrayList()

    /** The bookmark with this key, or null. */
    fun findNamedDest(key: String): Bookmark? = namedDests?.firstOrNull { it.getKey() == key }
    val outlines = ArrayList<Outline>()
    /** The view showing this session (set by the view when it takes the session): page keys, view sizes, current page. */
    var pageSource: java.lang.ref.WeakReference<pdfview.PdfView>? = null

    init {
        // The saved outline tree, so edits are written on top of it, not over it.
        document?.let { Outline.OutlineUtil.readOutlines(it.getOutlinesDir()) }?.let { outlines.addAll(it) }
    }

    val docKey: String get() = document?.key ?: fileItem.getDocumentKey() ?: ""
    val fileKey: String? get() = fileItem.key

    @JvmName("docKeyValue")
    fun getDocKey(): String = docKey
    fun getDocumentKey(): String = docKey
    fun getKey(): String = docKey
    @JvmName("fileKeyValue")
    fun getFileKey(): String? = fileKey

    private fun loadPages(): MutableList<DocumentPage>? =
        document?.let { DocumentPage.loadPages(it.getDocumentDir()) }

    val pageCount: Int get() = pages?.size ?: 0
    @JvmName("pageCountValue")
    fun getPageCount(): Int = pageCount

    fun getPagePointer(index: Int): DocumentPage? = pages?.getOrNull(index)
    fun getPageKey(index: Int): String? = getPagePointer(index)?.key
    fun pageKeyAt(index: Int): String? = getPageKey(index)

    /** Index of the page with this key, or -1. */
    fun indexOfPageKey(pageKey: String): Int = pages?.indexOfFirst { it.key == pageKey } ?: -1
    fun getPageIndex(pageKey: String): Int = indexOfPageKey(pageKey)
    fun getPageByKey(pageKey: String): DocumentPage? = pages?.firstOrNull { it.key == pageKey }

    /** The page's size in PDF points, taken from its frame and turned by its rotation. */
    fun getPageSize(index: Int): SizeF {
        val page = getPagePointer(index) ?: return SizeF(0f, 0f)
        val w = page.frame.width.toFloat()
        val h = page.frame.height.toFloat()
        return if (page.isAxisAligned) SizeF(w, h) else SizeF(h, w)
    }

    /** The opened attachment that holds the page and the page's index inside it. */
    fun getRendererAndIndex(index: Int): Pair<PdfDocumentHolder?, Int>? {
        val location = getPagePointer(index)?.attachmentPage ?: return null
        return Pair(FileHelper.getAttachment(location.file), location.index)
    }

    /** Makes sure the attachments are open before a page of them is drawn. */
    fun prepareOpenPage(index: Int) {
        val location = getPagePointer(index)?.attachmentPage ?: return
        if (!FileHelper.hasAttachment(location.file)) FileHelper.loadAttachments(this)
    }

    /**
     * Draws the page into the bitmap; rect is where the whole page lands in the bitmap (it may
     * start off the bitmap when only part of the page is drawn).
     */
    fun drawPage(bitmap: Bitmap, index: Int, rect: Rect, fullRender: Boolean, defaultPage: Int, rebuildIndex: Boolean): Boolean {
        if (rebuildIndex) reload()
        val (holder, pdfIndex) = getRendererAndIndex(index) ?: return false
        holder ?: return false
        bitmap.eraseColor(android.graphics.Color.WHITE)
        return synchronized(PdfDocumentHolder.lock) {
            val page = holder.getPage(pdfIndex) ?: return false
            // The last two are the rotation and render flags (PdfDocument.renderPageWithBitmap names them):
            // the page is drawn unturned and, as the library's other page renders, without its annotations.
            page.renderPageWithBitmap(bitmap, -rect.left, -rect.top, rect.width(), rect.height(), 0, 0)
        }
    }

    /**
     * The page's thumbnail: the one stored in the document's cache folder, where FileTaskHandler
     * saves it, else the PDF page drawn at thumbnail size (unturned: the readers turn it).
     */
    fun getPageThumbnail(pageKey: String): Bitmap? {
        val file = File(app.drawing.model.StoragePaths.documentFolderPath(docKey), pageKey)
        if (file.isFile) return BitmapFactory.decodeFile(file.path)
        val index = indexOfPageKey(pageKey)
        val frame = getPagePointer(index)?.frame ?: return null
        val size = save.FileTaskHandler.fitThumbnailSize(android.util.Size(frame.width.toInt(), frame.height.toInt()))
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        prepareOpenPage(index)
        return if (drawPage(bitmap, index, Rect(0, 0, size.width, size.height), true, 0, false)) bitmap else null
    }

    /** Reads the page list again from disk. */
    fun reload() {
        document?.getInfoFilePath()?.let { DocumentInfo.DocumentInfoLoader.load(it) }?.let { document = it }
        pages = loadPages()
        dirty = false
    }

    /** Audio recordings linked to this document while it is open. */
    val audioKeys = LinkedHashSet<String>()

    /** Also kept in the document's recording references, from which the player lists them. */
    fun addAudioKey(audioKey: String) {
        audioKeys.add(audioKey)
        val references = recording.AudioRecordingReferences.DocumentInfoFactory.create(docKey)
        if (!references.audioKeys.contains(audioKey)) {
            references.add(audioKey)
            recording.AudioRecordingReferences.DocumentInfoFactory.save(docKey, references)
        }
    }

    /** Bookmarks the page at pageIndex under name and saves the bookmarks; null for an unknown page. */
    fun addBookmark(name: String, pageIndex: Int): Bookmark? {
        val pageKey = getPageKey(pageIndex) ?: return null
        val bookmark = Bookmark(name, Bookmark.BookmarkType.type_page, pageKey)
        (namedDests ?: ArrayList<Bookmark>().also { namedDests = it }).add(bookmark)
        saveBookmarks()
        return bookmark
    }

    /** Writes the bookmarks to the document's bookmark file, which BookmarkReader reads back. */
    fun saveBookmarks() {
        val info = document ?: return
        val json = com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(namedDests ?: ArrayList<Bookmark>())
        java.io.File(info.getBookmarkDir()).apply { parentFile?.mkdirs() }.writeText(json)
    }

    fun addOutline(name: String, pageIndex: Int): Outline? {
        val pageKey = getPageKey(pageIndex) ?: return null
        // An outline of a page goes to it when tapped (as DocumentManager makes them).
        val outline = Outline(name, pageKey, app.drawing.model.GotoItemType.goto_.value, pageIndex)
        outlines.add(outline)
        saveOutlines()
        return outline
    }

    /** Writes the outline tree to the document's outlines file. */
    fun saveOutlines() {
        val info = document ?: return
        Outline.OutlineUtil.writeOutlines(docKey, info.getOutlinesDir(), outlines)
    }

    /**
     * Takes [outline] out of the tree (saving it when [save]); returns the key of the outline it
     * was nested under, null for a top-level one.
     */
    fun removeOutline(outline: Outline, save: Boolean): String? {
        var parentKey: String? = null
        if (!outlines.remove(outline)) {
            parentKey = findOutlineParent(outlines, outline)?.also { it.children.remove(outline) }?.getKey()
        }
        if (save) saveOutlines()
        return parentKey
    }

    /**
     * Drops the outlines (at any depth) whose page is no longer in the document, as after pages
     * were moved out of it, and saves the tree when one went.
     */
    fun pruneOrphanOutlines() {
        val pageKeys = pages?.map { it.key }?.toSet() ?: return
        fun prune(list: MutableList<Outline>): Boolean {
            var changed = list.removeAll { it.link !in pageKeys }
            for (item in list) changed = prune(item.children) || changed
            return changed
        }
        if (prune(outlines)) saveOutlines()
    }

    private fun findOutlineParent(list: List<Outline>, outline: Outline): Outline? {
        for (item in list) {
            if (item.children.contains(outline)) return item
            findOutlineParent(item.children, outline)?.let { return it }
        }
        return null
    }

    /** A reference whose destination is in this document; notify redraws its page. */
    fun addLinkRef(ref: ReferenceLink, notify: Boolean) {
        val list = noteRefs ?: ArrayList<ReferenceLink>().also { noteRefs = it }
        if (!list.contains(ref)) list.add(ref)
    }

    fun addHighlightRef(ref: ReferenceLink, notify: Boolean) {
        val list = highlightRefs ?: ArrayList<ReferenceLink>().also { highlightRefs = it }
        if (!list.contains(ref)) list.add(ref)
    }

    fun removeRef(ref: ReferenceLink) {
        highlightRefs?.remove(ref)
        noteRefs?.remove(ref)
    }

    /** The attachment files this session's pages are drawn from, to close when it goes away. */
    val pendingKeys: MutableList<String>
        get() = pages?.mapNotNull { it.attachmentPage?.file }?.distinct()?.toMutableList() ?: ArrayList()

    /** Closes the attachments this session opened; the session is rebuilt when needed again. */
    fun resetSession() {
        pages?.mapNotNull { it.attachmentPage?.file }?.toSet()?.forEach { FileHelper.removeAttachment(it, false) }
        highlightRefs?.clear()
        noteRefs?.clear()
    }

    /**
     * The attachment key of the first template (template.info) whose PDF is still in the
     * document's attachment folder: the template a note's new pages are drawn on. Null if none.
     */
    fun findExistingFilePath(): String? {
        val info = document ?: return null
        val attachmentDir = app.drawing.model.StoragePaths.documentPdfAttachmentPath(docKey)
        return app.document.core.DocumentManager.loadTemplateInfo(info.getTemplateInfoPath()).entries
            .firstOrNull { File(attachmentDir, it.attachmentKey).exists() }?.attachmentKey
    }

    companion object {
        @JvmStatic
        fun resetSession(session: PdfDocumentSession) = session.resetSession()
    }

    /** Whether the session's file is an imported PDF. */
    fun isPdf(): Boolean = fileItem.isPdf()

    fun isPlanner(): Boolean = fileItem.isPlanner()
}
