/*
 * Models one entry of a folder tree, which is either a folder or a document, and ties it to the
 * document's files on disk. Items are read and written as JSON in two ways: Gson works through the
 * exposed fields, and the streaming constructor and writeJson work by hand. The hand-written path
 * recurses through children and attaches each child to its parent by a weak link. Document info is
 * loaded lazily from the info path and cached in loadedDocument, which getDocument, openDocument
 * and loadDocumentInfo fill. saveInfo writes a compressed summary into a folder and keeps the
 * scaled thumbnails in step with the base one.
 */
package app.fileitem

import app.backup.BackupItem
import app.backup.BackupItemSummary
import drawing.Drawable2
import app.drawing.model.DocumentKind
import app.drawing.model.ItemState
import app.drawing.model.StoragePaths
import geometry.FileStorage
import geometry.TimeFormats
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.StringWriter
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Deflater

class FileItem: Drawable2 {
    /**
     * Lazily loaded info for document items, kept out of Gson output and filled through
     * `document`, getDocument, openDocument or loadDocumentInfo.
     */
    @Expose(deserialize = false, serialize = false)
    private var loadedDocument: DocumentInfo? = null

    /** Reading it loads the info file on first use, as getDocument() does; callers read `document`. */
    var document: DocumentInfo?
        @JvmName("documentOrLoad") get() = getDocument()
        set(value) { loadedDocument = value }

    /**
     * Cached result of getPathHash. writeJson clears it, so the next read measures the document
     * folder again.
     */
    @Expose(deserialize = false, serialize = false)
    @JvmField
    var cachedPathHash: Long? = null

    @SerializedName("name")
    @Expose
    @JvmField
    var name: String = ""

    @SerializedName("type")
    @Expose
    @JvmField
    var type: Int = DocumentKind.type_pdf.getValue()

    @SerializedName("state")
    @Expose
    @JvmField
    var state: ItemState = ItemState.valid

    /**
     * Key of the linked document, which names the document folder that holds the info file and
     * thumbnails.
     */
    @SerializedName("document")
    @Expose
    @JvmField
    var documentKey: String? = null

    @SerializedName("createDate")
    @Expose
    private var createDate: Double? = null

    @SerializedName("modifiedDate")
    @Expose
    private var modifiedDate: Double? = null

    @SerializedName("color")
    @Expose
    private var color: String? = null

    /**
     * Child items of a folder. It stays null until the first addChild.
     */
    @SerializedName("children")
    @Expose
    @JvmField
    var children: MutableList<FileItem>? = null

    /** The item's key, under the name the recent and favourite lists use. */
    val fileKey: String get() = getKey()

    /** The weak link to the folder holding this item, under the name the import code sets it by. */
    var selfReference: Reference<out Drawable2>?
        get() = parentRef
        set(value) { parentRef = value }

    constructor()

    /**
     * Copies the document key, name, type and dates from the info. The item gets no parent and no
     * color.
     */
    constructor(document: DocumentInfo) {
        this.documentKey = document.getKey()
        this.name = document.name
        this.type = document.type
        this.createDate = document.createDate
        this.modifiedDate = document.modifiedDate
    }

    /**
     * The parent is held only weakly, and this item is not added to its children, so call addChild
     * on the parent for that. Both dates start at the current time in seconds.
     */
    constructor(name: String, type: DocumentKind, parent: FileItem?, color: String) {
        this.name = name
        this.type = type.getValue()
        if (parent != null) {
            parentRef = WeakReference(parent)
        }
        this.color = color
        this.createDate = TimeFormats.currentTimeSeconds
        this.modifiedDate = TimeFormats.currentTimeSeconds
    }

    @SerializedName("favorite")
    @Expose
    private var favorite = false

    /**
     * Reads one item object with its keys in any order and skips unknown keys. A null reader
     * leaves a default item.
     */
    @Throws(IOException::class)
    constructor(reader: JsonReader?) {
        if (reader == null) return
        reader.beginObject()
        while (reader.hasNext()) {
            when(reader.nextName()) {
                "state" -> this.state = ItemState.valueOf(reader.nextString())
                "children" -> {
                    if (this.children != null) {
                        this.children = ArrayList()
                    }
                    // 자식 폴더 및 문서 읽기
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Each child is parsed recursively and attached through addChild, which
                        // points its parent link back at this item.
                        addChild(FileItem(reader))
                    }
                    reader.endArray()
                }
                "name" -> this.name = reader.nextString()
                "type" -> this.type = reader.nextInt()
                "document" -> this.documentKey = reader.nextString()
                "key" -> setKey(reader.nextString())
                "createDate" -> this.createDate = reader.nextDouble()
                "modifiedDate" -> this.modifiedDate = reader.nextDouble()
                "color" -> this.color = reader.nextString()
                "version" -> this.version = reader.nextString()
                "favorite" -> this.favorite = reader.nextBoolean()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
    }

    fun getName(): String {
        return name
    }

    /**
     * Collects keys walking upward from the direct parent and returns them as a reversed view, so
     * the root comes first and the nearest ancestor last. The walk stops at a cleared parent.
     */
    fun getAncestorKeys(): List<String> {
        // For a root R holding folder A holding this item, the loop adds A and then R, and the
        // reversed view gives [R, A]. This item's own key is not included.
        val result = ArrayList<String>()

        // 현재 아이템의 조상들부터 탐색
        var nodeRef: Reference<out Drawable2>? = getParent()
        while (nodeRef != null) {
            val nextNode: Drawable2? = nodeRef.get()
            nextNode?.getKey()?.let { result.add(it) }

            val node = nodeRef.get()
            val parentRef = node?.getParent()
            val parent = parentRef?.get()
            // Each step wraps the next parent in a new weak link. The loop ends at a node with no
            // parent or a cleared one.
            nodeRef = parent?.let { WeakReference(it) }
        }
        return result.asReversed()
    }

    fun getState(): ItemState {
        return state
    }

    fun getThumbnail2xPath(): String {
        return  "${this.getDocumentDirPath()}/thumbnail@2x"
    }

    fun getThumbnail3xPath(): String {
        return  "${this.getDocumentDirPath()}/thumbnail@3x"
    }

    fun getThumbnailPath(): String {
        return  "${this.getDocumentDirPath()}/thumbnail"
    }

    fun getType(): Int {
        return type
    }

    fun isDirectory(): Boolean {
        return type == DocumentKind.type_directory.getValue()
    }

    fun isDocument(): Boolean {
        // Four kinds count as documents. Folders and any other type value do not, and getDocument
        // returns null for them.
        return (type == DocumentKind.type_pdf.getValue() || type == DocumentKind.type_lockpdf.getValue() || type == DocumentKind.type_note.getValue() || type == DocumentKind.type_planner.getValue())
    }

    fun isLockedPdf(): Boolean {
        return type == DocumentKind.type_lockpdf.getValue()
    }

    fun isNote(): Boolean {
        return type == DocumentKind.type_note.getValue()
    }

    fun isPdf(): Boolean {
        // Locked PDFs count as PDFs here too.
        return (type == DocumentKind.type_pdf.getValue() || type == DocumentKind.type_lockpdf.getValue())
    }

    fun isPlanner(): Boolean {
        return type == DocumentKind.type_planner.getValue()
    }

    @Throws(IOException::class)
    fun saveInfo(dirPath: String) {
        val dirObj = File(dirPath)
        if (!dirObj.exists()) dirObj.mkdirs()

        val backupInfoPath = "$dirPath/.itemInfo"
        if (this.isDirectory()) {
            val item = BackupItem(this)

            val dirFile = File(dirPath)
            if (!dirFile.exists()) dirFile.mkdirs()

            val gson: Gson = Gson()
            val writer = StringWriter()

            try {
                // If Gson throws, the exception is dropped and whatever text reached the writer is
                // compressed.
                gson.toJson(item, writer)
                writer.flush()
                writer.close()
            }
            catch (e: java.lang.Exception)  {

            }
            val jsonStr = writer.toString()
            val srcData = jsonStr.toByteArray()
            // The output buffer is sixteen times the input size, for the single deflate call.
            val destData = ByteArray(srcData.size * 16)

            // Passing true selects raw deflate, with no zlib header or checksum.
            val deflater  = Deflater(Deflater.DEFAULT_COMPRESSION, true)
            deflater.setInput(srcData)
            deflater.finish()
            val destSize: Int = deflater.deflate(destData)
            deflater.end()
            // The file layout is an 8-byte little-endian length of the uncompressed JSON, followed
            // by the deflate bytes. For example, 100 bytes of JSON that compress to 60 give a
            // 68-byte file whose header holds 100.
            val originSize = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(srcData.size.toLong()).array()
            val fileData = ByteArray(originSize.size + destSize)

            System.arraycopy(originSize, 0, fileData, 0, originSize.size)
            System.arraycopy(destData, 0, fileData, originSize.size, destSize)

            val out = ByteArrayOutputStream(fileData.size)
            // The output file is opened before the write and is closed in finally even when the
            // write throws.
            val file = FileOutputStream(backupInfoPath)
            try {
                out.write(fileData, 0, fileData.size)
                out.writeTo(file)
                out.close()
            }
            catch (e: java.lang.Exception) {
                throw e
            }
            finally {
                file.close()
            }

        } else if (this.isDocument()) {
            // Documents use the same layout, but with the summary form.
            val item = BackupItemSummary(this)
            val gson: Gson = Gson()
            val writer = StringWriter()
            try {
                gson.toJson(item, writer)
                writer.flush()
                writer.close()
            } catch (e: java.lang.Exception) {

            }
            val jsonStr = writer.toString()
            val srcData = jsonStr.toByteArray()
            val destData = ByteArray(srcData.size * 16)

            val deflater  = Deflater(Deflater.DEFAULT_COMPRESSION, true)
            deflater.setInput(srcData)
            deflater.finish()
            val destSize: Int = deflater.deflate(destData)
            deflater.end()
            val originSize = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(
                srcData.size.toLong()).array()
            val fileData = ByteArray(originSize.size + destSize)

            System.arraycopy(originSize, 0, fileData, 0, originSize.size)
            System.arraycopy(destData, 0, fileData, originSize.size, destSize)

            val out = ByteArrayOutputStream(fileData.size)
            val file = FileOutputStream(backupInfoPath)
            try {
                out.write(fileData, 0, fileData.size)
                out.writeTo(file)
                out.close()
            }
            catch (e: java.lang.Exception) {
                throw e
            }
            finally {
                file.close()
            }
        }

        // For every type, the 2x and 3x thumbnails are replaced by a copy of the base one when
        // they are missing or their byte size differs from it. File.length gives 0 for a missing
        // base.
        val thumbnailSize = File(getThumbnailPath()).length()
        val thumbnail2xSize = File(getThumbnail2xPath())
        if (thumbnail2xSize.exists() == false || thumbnailSize.equals(thumbnail2xSize.length()) != true) {
            FileStorage.helper.copyFile(getThumbnailPath(), getThumbnail2xPath())
        }
        val thumbnail3xSize = File(getThumbnail3xPath())
        if (thumbnail3xSize.exists() == false || thumbnailSize.equals(thumbnail3xSize.length()) != true) {
            FileStorage.helper.copyFile(getThumbnailPath(), getThumbnail3xPath())
        }
    }

    /**
     * Acts only when no info loads but a document key exists. It builds fresh info from the name
     * and type, links each stored reference whose source or destination is this document, writes
     * the info to its info path and caches it.
     */
    fun openDocument() {
        if (this.getDocument() == null) {
            val key = this.documentKey
            if (key != null) {
                val docInfo = DocumentInfo(
                    key,
                    this.name,
                    DocumentKind.DocumentKindFactory.fromValue(this.type)
                )
                val refDirPath = "${StoragePaths.userFilesPath}/Reference"
                val referenceDir = File(refDirPath)
                // Each entry in the Reference folder is loaded as a link, and entries that fail to
                // load are skipped.
                if (referenceDir.isDirectory && referenceDir.exists()) {
                    val lists = referenceDir.list()
                    lists?.let {
                        for (i in 0 until lists.size) {
                            val refPath = refDirPath + "/" + lists[i]
                            val ref = ReferenceLink.loadReference(refPath)
                            if (ref != null) {
                                if (ref.getDestination().getDocumentKey() == key || ref.getSource().getDocumentKey() == key) {
                                    docInfo.addReference(ref.getKey())
                                }
                            }
                        }
                    }
                }

                docInfo.saveInfo(docInfo.getInfoFilePath(), false)
                this.document = docInfo
            }
        }
    }

    /** The document info has been read from disk (or set) already. */
    fun isLoaded(): Boolean = loadedDocument != null

    /** Reads the document info from disk, as [loadDocumentInfo]. */
    fun load() = loadDocumentInfo()

    /**
     * Always reads the info file again and replaces the cache. Reading `document` back goes
     * through getDocument, so the dates are copied only for document kinds whose info loaded.
     */
    fun loadDocumentInfo() {
        this.document = DocumentInfo.DocumentInfoLoader.load(this.getInfoPath())
        val doc = this.document
        if (doc != null) {
            this.createDate = doc.createDate
            this.modifiedDate = doc.modifiedDate
        }
    }

    /**
     * Writes the item and all its children recursively, in the shape the streaming constructor
     * reads. A null document key, version, color or date is left out.
     */
    @Throws(IOException::class)
    fun writeJson(writer: JsonWriter?) {
        if (writer == null) return
        writer.beginObject()
        if (this.documentKey != null) {
            writer.name("document")
            writer.value(this.documentKey)
        }
        writer.name("key")
        var fileItemKey = this.getKey()
        writer.value(fileItemKey)
        writer.name("state")
        writer.value(this.state.getValue())
        writer.name("name")
        writer.value(this.name)
        writer.name("type")
        // The type is written as a long and read back with nextInt.
        writer.value(this.type.toLong())
        writer.name("favorite")
        writer.value(this.favorite)
        if (this.version != null) {
            writer.name("version")
            writer.value(this.version)
        }
        if (this.color != null) {
            writer.name("color")
            writer.value(this.color)
        }
        this.modifiedDate?.let { it ->
            writer.name("modifiedDate")
            writer.value(it)
        }
        this.createDate?.let {
            writer.name("createDate")
            writer.value(it)
        }
        this.children?.let { it ->
            writer.name("children")
            writer.beginArray()
            for (child in it) {
                child.writeJson(writer)
            }
            writer.endArray()
        }
        writer.endObject()
        // Clearing the cached hash after every write makes the next getPathHash measure the folder
        // again.
        this.cachedPathHash = null
    }

    /**
     * Writes only the identifying fields and the favorite flag, with no version, color, dates or
     * children.
     */
    @Throws(IOException::class)
    fun writeSummaryJson(writer: JsonWriter?) {
        if (writer == null) return
        writer.beginObject()
        if (this.documentKey != null) {
            writer.name("document")
            writer.value(this.documentKey)
        }
        writer.name("key")
        var fileItemKey = this.getKey()
        writer.value(fileItemKey)
        writer.name("state")
        writer.value(this.state.getValue())
        writer.name("name")
        writer.value(this.name)
        writer.name("type")
        writer.value(this.type.toLong())
        writer.name("favorite")
        writer.value(this.favorite)
        writer.endObject()
    }

    fun setColor(color: String?) {
        this.color = color
    }

    fun setDates(createDate: Double?, modifiedDate: Double?) {
        this.createDate = createDate
        this.modifiedDate = modifiedDate
    }

    fun setFavorite(favorite: Boolean) {
        this.favorite = favorite
    }

    /**
     * For documents, the loaded info is renamed too, with persist passed through. Other items
     * change only their name.
     */
    fun rename(newName: String, persist: Boolean) {
        this.name = newName
        if (this.isDocument()) {
            val docInfo = this.getDocument()
            if (docInfo != null) {
                docInfo.renameDocument(newName, persist)
            }
        }
    }

    /**
     * Applies the state to this item and every descendant, depth first.
     */
    fun setState(state: ItemState) {
        this.state = state

        // 폴더인 경우 자식도 설정
        for (child in this.children ?: listOf<FileItem>()) {
            child.setState(state)
        }
    }

    fun setType(type: Int) {
        this.type = type
    }

    /**
     * Reading `document` may load the info file. When no info exists, only the item's own date
     * changes.
     */
    fun updateModifiedDate() {
        val currentDate = TimeFormats.currentTimeSeconds
        this.modifiedDate = currentDate
        this.document?.touchModifiedDate(currentDate)
    }


    /**
     * The contains check keeps a child from being listed twice, but the child's parent link is
     * reset to this item either way.
     */
    fun addChild(child: FileItem) {
        if (this.children == null) this.children = mutableListOf()
        this.children?.let {
            if (!it.contains(child)) {
                this.children?.add(child)
            }
        }
        // 자식 폴더가 부모 폴더를 가리키도록 한다.
        child.parentRef = WeakReference(this)
    }

    /**
     * Depth-first search over descendants only, so this item itself never matches. Each child is
     * compared before its subtree, and without recursive only direct children are checked.
     */
    fun findByKey(fileItemKey: String, recursive: Boolean): FileItem? {
        this.children?.let { items ->
            for (item in items) {
                if (item.getKey() == fileItemKey) {
                    return item
                }
                if (recursive) {
                    val result = item.findByKey(fileItemKey, recursive)
                    if (result != null) {
                        return result
                    }
                }
            }
        }
        return null
    }

    /**
     * Tries this item first, then its children depth first. A match needs a document kind, the
     * same documentKey and loaded info with that key, so this may read info files from disk.
     */
    fun findByDocumentKey(documentKey: String): FileItem? {
        if (isDocument()) {
            if (documentKey == this.documentKey) {
                val documentInfo = this.getDocument()
                documentInfo?.let {
                    if (it.getKey().equals(documentKey)) {
                        return this
                    }
                }
            }
        }
        this.children?.let { items ->
            for (item in items) {
                val result = item.findByDocumentKey(documentKey)
                if (result != null) {
                    return result
                }
            }
        }
        return null
    }

    /**
     * Collects favorites among the descendants in pre-order, excluding this item. Recursion enters
     * only folders.
     */
    fun getFavoriteItems(): ArrayList<FileItem> {
        val result = ArrayList<FileItem>()
        this.children?.let { elements ->
            for (element in elements) {
                if (element.favorite) {
                    result.add(element)
                }
                if (element.isDirectory()) {
                    // 하위의 모든 아이템 결과를 원래 결과 목록에 추가한다.
                    val subitems = element.getFavoriteItems()
                    if (subitems.isNullOrEmpty() == false) {
                        result.addAll(subitems)
                    }
                }
            }
        }
        return result
    }

    fun getChildren(): MutableList<FileItem>? {
        return children
    }

    fun getColor(): String? {
        return color
    }

    fun getCreateDate(): Double? {
        return createDate
    }

    /**
     * Folders report their own date, or 0.0 without one. Documents fall back to the loaded info's
     * date and store it on the item, so later calls skip the load.
     */
    fun getModifiedTime(): Double {
        if (this.isDirectory()) {
            return this.modifiedDate ?: 0.0
        } else {
            val modTime = this.modifiedDate
            if (modTime != null) {
                return modTime
            } else {
                val docInfo = this.getDocument()
                if (docInfo == null) {
                    return 0.0
                }
                this.modifiedDate = docInfo.modifiedDate
                return docInfo.modifiedDate
            }
        }
    }
    fun getDocumentInfo(): DocumentInfo? = document

    val documentInfo: DocumentInfo?
        @JvmName("documentInfoOf") get() = document

    /** Notes made from a planner get the note properties in place of a plain rename. */
    fun isPopupNote(): Boolean = isPlanner()

    /** Set while the document is still coming down from the cloud: its document key. */
    val remoteSource: String? get() = if (state == ItemState.downloading) documentKey else null

    /** The local file that stands for the document (its info file). */
    val filePath: String get() = getInfoPath()
    /** Last modification of the document, in seconds; null for items without one. */
    fun getUpdatedTime(): Double? = document?.modifiedDate

    fun getDocumentKey(): String? {
        return documentKey
    }

    fun isFavorite(): Boolean {
        return favorite
    }

    /**
     * The document folder sits under the user files path and is named by the document key. The
     * thumbnail and info paths are built inside it.
     */
    fun getDocumentDirPath(): String {
        val pdfDocName = this.documentKey ?: ""
        return  "${StoragePaths.userFilesPath}/Documents/${pdfDocName}"
    }

    fun getPathHash(): Long {
        // Computed once from the size FileStorage.helper reports for the document folder, then
        // cached until writeJson or a direct reset clears it.
        return this.cachedPathHash ?: FileStorage.helper.getPathSize(this.getDocumentDirPath()).also { this.cachedPathHash = it }
    }

    /**
     * Returns the first document of any kind found depth first, not only PDFs. Folders are
     * searched, and other items are skipped.
     */
    fun findFirstPdf(): FileItem? {
        this.children?.let { items ->
            for (item in items) {
                if (item.isDocument()) {
                    return item
                }
                if (item.isDirectory()) {
                    val result = item.findFirstPdf()
                    if (result != null) {
                        return result
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns the info's PDF folder value, not the display name. It returns null for non-documents
     * or when no info loads.
     */
    fun getDocumentName(): String? {
        if (this.isDocument()) {
            val docInfo = this.getDocument()
            if (docInfo != null) {
                return docInfo.getPdfDocDir()
            }
        }
        return null
    }

    /**
     * Searches in the same depth-first order as findFirstPdf, but matches notes only.
     */
    fun findFirstNote(): FileItem? {
        this.children?.let { items ->
            for (item in items) {
                if (item.isNote()) {
                    return item
                }
                if (item.isDirectory()) {
                    val result = item.findFirstNote()
                    if (result != null) {
                        return result
                    }
                }
            }
        }
        return null
    }

    fun getModifiedDate(): Double? {
        return modifiedDate
    }

    /** The document's info file, under the name the page copy reads it by. */
    val documentFilePath: String get() = getInfoPath()

    fun getInfoPath(): String {
        val docInfoName = "${this.documentKey ?: ""}"
        val docPath = "${StoragePaths.userFilesPath}/Documents/${docInfoName}"
        return "$docPath/info"
    }

    /**
     * Returns null for non-document kinds without touching disk. Otherwise it returns the cached
     * info, or loads the info file and caches it. A failed load caches null, so the next call
     * tries again.
     */
    fun getDocument(): DocumentInfo? {
        if (!this.isDocument()) {
            return null
        }
        val doc = this.loadedDocument
        if (doc != null) {
            return doc
        }
        val nDoc = DocumentInfo.DocumentInfoLoader.load(this.getInfoPath())
        this.loadedDocument = nDoc
        return nDoc
    }


    // Property forms the writing fragment reads.

    @get:JvmName("isNoteNow")
    val isNote: Boolean get() = isNote()

    @get:JvmName("isPlannerNow")
    val isPlanner: Boolean get() = isPlanner()
}
