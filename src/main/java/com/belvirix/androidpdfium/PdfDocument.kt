/*
 * Wraps a native PDF document handle held in pointer and forwards almost every operation to
 * PdfLibrary with that handle. The handle is either adopted from an existing pointer or loaded
 * from a path, and each constructor throws PdfError when loading yields 0. Page-level calls load a
 * PdfPage by index, delegate to it and then close it. Canvas drawing goes through
 * createPdfAsByteArray, which records the drawing with Android's PdfDocument, loads those bytes as
 * a second native document, and imports its pages or turns its first page into a form object.
 * Saving over the opened path writes to a temp file, closes this document and moves the temp file
 * over the original.
 */
package com.belvirix.androidpdfium

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.belvirix.androidpdfium.internal.PageRangeConverter
import com.belvirix.androidpdfium.util.Matrix
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect
import com.belvirix.androidpdfium.util.Size
import com.belvirix.androidpdfium.util.StringSupport
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.isWritable

class PdfDocument {
    /**
     * Native document handle. It stays nonzero after successful construction and is reset to 0 by
     * close.
     */
    internal var pointer: Long = 0

    /**
     * Set only by the path constructors. saveAsCopy and saveWithSecurity compare a target path
     * against it to choose the temp-file route.
     */
    private val documentPath: String
    val bookmarkManager: PdfBookmarkManager
    val appleBookmarkManager: PdfAppleBookmarkManager

    /**
     * Adopts an existing native handle, as exportPages does. pointer is assigned before the zero
     * check, so the thrown PdfError carries the library's last error code.
     */
    internal constructor(pointer: Long) {
        this.pointer = pointer
        documentPath = ""
        if (pointer == 0L) {
            throw PdfError(PdfErrorCode.getByValue(PdfLibrary.nativeGetLastError()))
        }
        bookmarkManager = PdfBookmarkManager(this)
        appleBookmarkManager = PdfAppleBookmarkManager(this)
    }

    /**
     * Requires the path to exist and be both readable and writable before any native load;
     * otherwise it throws FILE without touching the native library.
     */
    @Throws(PdfError::class)
    constructor(inPath: String, inPassword: String = "") {
        val path = Paths.get(inPath)
        if (!path.exists() || !path.isReadable() || !path.isWritable()) {
            throw PdfError(PdfErrorCode.FILE)
        }
        pointer = PdfLibrary.nativeLoadDocument(inPath, inPassword)
        documentPath = inPath
        if (pointer == 0L) {
            throw PdfError(PdfErrorCode.getByValue(PdfLibrary.nativeGetLastError()))
        }
        bookmarkManager = PdfBookmarkManager(this)
        appleBookmarkManager = PdfAppleBookmarkManager(this)
    }

    /**
     * Checks only existence and readability, so a read-only file can be opened.
     * isPasswordProtected uses this constructor.
     */
    @Throws(PdfError::class)
    constructor(inPath: String, inPassword: String, fromFile: Boolean){
        val file = File(inPath)
        if (!file.exists() || !file.canRead()) {
            throw PdfError(PdfErrorCode.FILE)
        }
        pointer = PdfLibrary.nativeLoadDocument(inPath, inPassword)
        documentPath = inPath
        if (pointer == 0L) {
            throw PdfError(PdfErrorCode.getByValue(PdfLibrary.nativeGetLastError()))
        }
        bookmarkManager = PdfBookmarkManager(this)
        appleBookmarkManager = PdfAppleBookmarkManager(this)
    }

    /**
     * Loads the page, renders the region into a new bitmap and closes the page. Returns null when
     * the page index can't be loaded.
     */
    fun renderPage(
        pageIndex: Int,
        startX: Int,
        startY: Int,
        sizeX: Int,
        sizeY: Int,
        rotate: Int,
        flags: Int,
        renderOnly: List<PdfAnnotationSubTypes> = emptyList()
    ): Bitmap? {
        val page = this.loadPage(pageIndex)
        val bitmap = page?.renderPage(startX, startY, sizeX, sizeY, rotate, flags, renderOnly)
        page?.close()
        return bitmap
    }

    /**
     * Draws onto the caller's canvas. Returns false both when the page fails to load and when the
     * page reports a failed render.
     */
    fun renderPage(
        pageIndex: Int,
        canvas: Canvas,
        size: Size,
        rect: Rect?,
        flags: Int = 0,
        renderOnly: List<PdfAnnotationSubTypes> = emptyList()
    ): Boolean {
        val page = this.loadPage(pageIndex)
        val ret = page?.renderPage(canvas, size, rect, flags, renderOnly)
        page?.close()
        return ret ?: false
    }

    /**
     * pointer is zeroed after the native close, so later calls on this object pass 0 to the native
     * layer.
     */
    fun close() {
        PdfLibrary.nativeCloseDocument(pointer)
        pointer = 0L
    }

    /**
     * Returns null when the page can't be loaded; otherwise the page creates the annotation.
     */
    fun createAnnot(pageIndex: Int, subtype: PdfAnnotationSubTypes): PdfAnnotation? {
        return this.loadPage(pageIndex)?.createAnnot(subtype)
    }

    /**
     * Three native steps in order: create the action, attach a new destination, then set the
     * destination's page index. A 0 handle or false at any step returns null.
     */
    fun createGoToAction(pageIndex: Int): PdfGoToAction? {
        val actionPtr = PdfLibrary.nativeActionCreateNew(pointer, PdfActionTypes.GOTO.value)
        if (actionPtr == 0L)
            return null
        val destPtr = PdfLibrary.nativeActionCreateNewDest(pointer, actionPtr)
        if (destPtr == 0L)
            return null
        if (!PdfLibrary.nativeDestSetDestPageIndex(destPtr, pageIndex))
            return null
        return PdfGoToAction(this, actionPtr)
    }
    /**
     * The image object is created from the document handle, not from a page; a 0 handle gives
     * null.
     */
    fun createImageObject(): PdfImageObject? {
        val imgObjectPtr = PdfLibrary.nativePageObjectNewImageObj(pointer)
        return if (imgObjectPtr != 0L) PdfImageObject(imgObjectPtr) else null
    }

    /**
     * The path is passed as null-terminated UTF-16, the same encoding setStringValue uses.
     */
    fun createLaunchAction(relativePath: String): PdfLaunchAction? {
        val actionPtr = PdfLibrary.nativeActionCreateNew(pointer, PdfActionTypes.LAUNCH.value)
        if (actionPtr == 0L)
            return null
        if (!PdfLibrary.nativeActionSetFilePath(
                actionPtr,
                StringSupport.toUTF16NullTerminated(relativePath)
            )
        ) return null
        return PdfLaunchAction(this, actionPtr)
    }

    /**
     * Records drawingBlock into a one-page in-memory PDF and imports that page into this document,
     * at pageIndex or appended at pageCount when pageIndex is null.
     */
    fun createPageFromCanvas(pageIndex: Int? = null, rect: Rect? = null, drawingBlock: (Canvas, android.graphics.Rect) -> Unit): Boolean {
        // Size comes from rect if given, otherwise from page 0. For example, with rect null and an
        // empty document, getPageSize(0) is null and the method returns false.
        val size = rect?.let { Size(it.width, it.height) } ?: getPageSize(0) ?: return false
        val data = createPdfAsByteArray(size, PdfRotation.ROTATION_0, drawingBlock)
        val importingDoc = PdfLibrary.nativeLoadMemoryDocument(data)
        if (importingDoc == 0L)
            return false
        try {
            // The empty range string is passed as the page range, and the temporary document is
            // closed in finally whether the import succeeds, fails or throws.
            return PdfLibrary.nativeImportPages(pointer, importingDoc, "", pageIndex ?: pageCount)
        } finally {
            PdfLibrary.nativeCloseDocument(importingDoc)
        }
    }

    /**
     * Path object started at a single point, with no document handle involved.
     */
    fun createPathObject(point: Point): PdfPathObject? {
        val pathObj = PdfLibrary.nativePageObjectCreateNewPath(point)
        return if (pathObj != 0L)
            PdfPathObject(pathObj)
        else
            null
    }

    /**
     * Rectangle path whose corner is at point with the given width and height.
     */
    fun createPathObject(point: Point, width: Float, height: Float): PdfPathObject? {
        val pathObj = PdfLibrary.nativePageObjCreateNewRect(point.x, point.y, width, height)
        return if (pathObj != 0L)
            PdfPathObject(pathObj)
        else
            null
    }

    /**
     * Order: action, destination, page index, then the target file path. Any failing step returns
     * null.
     */
    fun createRemoteGoToAction(relativePath: String, pageIndex: Int): PdfRemoteGoToAction? {
        val actionPtr = PdfLibrary.nativeActionCreateNew(pointer, PdfActionTypes.REMOTEGOTO.value)
        if (actionPtr == 0L)
            return null
        val destPtr = PdfLibrary.nativeActionCreateNewDest(pointer, actionPtr)
        if (destPtr == 0L)
            return null
        if (!PdfLibrary.nativeDestSetDestPageIndex(
                destPtr,
                pageIndex
            )
        ) return null
        if (!PdfLibrary.nativeActionSetFilePath(
                actionPtr,
                StringSupport.toUTF16NullTerminated(relativePath)
            )
        ) return null
        return PdfRemoteGoToAction(this, actionPtr)
    }

    /**
     * No destination object is created here; the named destination is set directly on the action
     * after the file path.
     */
    fun createRemoteGoToAction(relativePath: String, namedDestination: String): PdfRemoteGoToAction? {
        val actionPtr = PdfLibrary.nativeActionCreateNew(pointer, PdfActionTypes.REMOTEGOTO.value)
        if (actionPtr == 0L)
            return null
        if (!PdfLibrary.nativeActionSetFilePath(
                actionPtr,
                StringSupport.toUTF16NullTerminated(relativePath)
            )
        ) return null
        if (!PdfLibrary.nativeActionSetNamedDest(
                actionPtr,
                namedDestination
            )
        ) return null
        return PdfRemoteGoToAction(this, actionPtr)
    }

    /**
     * Font name and size go to the native call together with the document handle.
     */
    fun createTextObject(font: String, fontSize: Float): PdfTextObject? {
        val textObj = PdfLibrary.nativePageObjectNewTextObj(pointer, font, fontSize)
        return if (textObj != 0L)
            PdfTextObject(textObj)
        else
            null
    }

    /**
     * The URL string is passed as given, without the UTF-16 conversion used for file paths.
     */
    fun createUrlAction(url: String): PdfUrlAction? {
        val actionPtr = PdfLibrary.nativeActionCreateNew(pointer, PdfActionTypes.URI.value)
        if (actionPtr == 0L)
            return null
        if(!PdfLibrary.nativeActionSetURIPath(actionPtr, url))
            return null
        return PdfUrlAction(this, actionPtr)
    }

    /**
     * Overlays a drawing on an existing page. It draws into a temp PDF matching the page's size
     * and saved rotation, converts that PDF's page 0 to an XObject, wraps it as a form object and
     * inserts it into the page. The nested finally blocks close the temp document and then the
     * page on every return.
     */
    fun drawOnPageWithCanvas(pageIndex: Int, drawingBlock: (Canvas, android.graphics.Rect) -> Unit): Boolean {
        val page = loadPage(pageIndex) ?: return false
        try {
            val pageInfo = page.pageInfo
            val pdfAsByteArray = createPdfAsByteArray(pageInfo.size, pageInfo.savedRotation, drawingBlock)
            val drawingPDFDoc = PdfLibrary.nativeLoadMemoryDocument(pdfAsByteArray)
            if (drawingPDFDoc == 0L) return false
            try {
                val xObjectPtr = PdfLibrary.nativeXObjectFromPage(pointer, drawingPDFDoc, 0)
                if (xObjectPtr == 0L)
                    return false
                val markerPtr = PdfLibrary.nativeFormFromXObject(xObjectPtr)
                if (markerPtr == 0L)
                    return false
                PdfLibrary.nativePageInsertObject(page.pagePtr, markerPtr)
                // Translation-only matrix with unit scale that puts the form at the bounds'
                // left/bottom corner. When bounds is null, the form keeps its default placement.
                pageInfo.bounds?.let { rect ->
                    PdfLibrary.nativePageObjSetMatrix(
                        markerPtr,
                        1.0f,
                        0f,
                        0f,
                        1.0f,
                        rect.left,
                        rect.bottom
                    )
                }
                // Content is regenerated after insertion and positioning so the new object becomes
                // part of the page stream.
                PdfLibrary.nativeGenerateContent(page.pagePtr)
                PdfLibrary.nativeCloseXObject(xObjectPtr)
                return true
            } finally {
                PdfLibrary.nativeCloseDocument(drawingPDFDoc)
            }
        } finally {
            page.close()
        }
    }

    /**
     * Builds a fresh document and imports the selected pages, converted to a range string,
     * starting at index 0.
     */
    fun exportPages(pageIndexes: Set<Int>): PdfDocument? {
        val docPtr = PdfLibrary.nativeCreateNewDocument()
        if (docPtr == 0L)
            return null
        // Wrapping the native pointer right away gives the new document an owner. If the import
        // fails, the wrapper is closed and null is returned.
        val doc = PdfDocument(docPtr)
        if (!PdfLibrary.nativeImportPages(
                doc.pointer,
                pointer,
                PageRangeConverter.setToRangeString(pageIndexes),
                0
            )
        ) {
            doc.close()
            return null
        }
        return doc
    }

    /**
     * Exports the pages and saves them non-incrementally; the exported document is closed in
     * finally. Returns false when the export yields null.
     */
    @Throws(IOException::class)
    fun exportPagesToFile(context: Context, pageIndexes: Set<Int>, path: String ): Boolean {
        val docPtr = exportPages(pageIndexes)
        try {
            return docPtr?.saveAsCopy(context, path, PdfDocumentSaveFlags.NO_INCREMENTAL) ?: false
        } finally {
            docPtr?.close()
        }
    }

    fun getAnnot(pageIndex: Int, annotIndex: Int): PdfAnnotation? {
        return this.loadPage(pageIndex)?.getAnnot(annotIndex)
    }

    /**
     * Null when the page can't be loaded, as opposed to a count of zero.
     */
    fun getAnnotCount(pageIndex: Int): Int? {
        val page= this.loadPage(pageIndex)
        val count = page?.annotCount
        page?.close()
        return count
    }

    fun getAnnotIndex(pageIndex: Int, annot: PdfAnnotation): Int? {
        val page = this.loadPage(pageIndex)
        val index = page?.getAnnotIndex(annot)
        page?.close()
        return index
    }

    /**
     * The subtype list is folded by PdfAnnotationSubTypes.combine into one value before the native
     * query.
     */
    fun getAnnotatedPagesIndices(includeAnnotation: List<PdfAnnotationSubTypes> = emptyList()): IntArray? =
        PdfLibrary.nativeAnnotGetAnnotatedPagesIndices(
            pointer,
            PdfAnnotationSubTypes.combine(includeAnnotation))

    /**
     * Document-level key/value accessors, each a direct native call keyed by string.
     */
    fun getBinaryValue(key: String): ByteArray? = PdfLibrary.nativeDocGetBinaryValue(pointer, key)

    fun getBoolValue(key: String): Boolean = PdfLibrary.nativeDocGetBoolValue(pointer, key)

    fun getIntValue(key: String): Int = PdfLibrary.nativeDocGetIntValue(pointer, key)

    fun getNumberValue(key: String): Float = PdfLibrary.nativeDocGetNumberValue(pointer, key)

    /**
     * Read from the native layer on every access, so it reflects imports done through this object.
     */
    val pageCount: Int
        get() = PdfLibrary.nativeGetPageCount(pointer)

    /**
     * The native call fills the Size in place; a false result gives null rather than a zero size.
     */
    fun getPageSize(pageIndex: Int): Size? {
        val size = Size(0f, 0f)
        if (PdfLibrary.nativeGetPageSize(pointer, pageIndex, size))
            return size
        return null
    }

    val permissions: Int
        get() = PdfLibrary.nativeGetDocumentPermissions(pointer)

    fun getStringValue(key: String): String? = PdfLibrary.nativeDocGetStringValue(pointer, key)

    /**
     * Same load-delegate-close pattern; null when the page can't be loaded.
     */
    fun imageForPage(
        pageIndex: Int,
        size: Size,
        rect: Rect?,
        flags: Int = 0,
        renderOnly: List<PdfAnnotationSubTypes> = emptyList()
    ): Bitmap? {
        val page = this.loadPage(pageIndex)
        val bitmap = page?.imageForPage(size, rect, flags, renderOnly)
        page?.close()
        return bitmap
    }

    fun isEncrypted(): Boolean = PdfLibrary.nativeIsDocumentEncrypted(pointer)

    fun isUnlockedWithFullAccess(): Boolean = PdfLibrary.nativeIsDocumentOwnerUnlocked(pointer)

    /**
     * Fonts are loaded without the document handle, and a 0 handle gives null.
     */
    fun loadFontFromData(data: ByteArray): PdfFont? {
        val fontPtr = PdfLibrary.nativeTextLoadFontFromBytes(data)
        if (fontPtr == 0L)
            return null
        return PdfFont(fontPtr)
    }

    fun loadFontFromFile(path: String): PdfFont? {
        val fontPtr = PdfLibrary.nativeTextLoadFontFromFile(path)
        if (fontPtr == 0L)
            return null
        return PdfFont(fontPtr)
    }

    /**
     * Central to every page method here: it wraps the native page with this document and its
     * index. Callers own the returned page and must close it.
     */
    fun loadPage(pageIndex: Int): PdfPage? {
        val pagePtr = PdfLibrary.nativeLoadPage(pointer, pageIndex)
        if (pagePtr != 0L) {
            return PdfPage(this, pagePtr, pageIndex)
        }
        return null
    }

    fun loadSystemFont(name: String): PdfFont? {
        val fontPtr = PdfLibrary.nativeLoadSystemFont(name)
        if (fontPtr == 0L)
            return null
        return PdfFont(fontPtr)
    }

    /**
     * False when the page can't be loaded or the removal fails.
     */
    fun removeAnnot(pageIndex: Int, annotIndex: Int): Boolean{
        val page= this.loadPage(pageIndex)
        val annotRemoved= page?.removeAnnot(annotIndex)
        page?.close()
        return annotRemoved?: false
    }

    fun removeValue(key: String): Boolean = PdfLibrary.nativeDocRemoveValue(pointer, key)

    /**
     * Renders into the caller's bitmap instead of allocating one; false when the page can't be
     * loaded.
     */
    fun renderPageWithBitmap(
        pageIndex: Int,
        bitmap: Bitmap,
        startX: Int,
        startY: Int,
        sizeX: Int,
        sizeY: Int,
        rotate: Int,
        flags: Int,
        renderOnly: List<PdfAnnotationSubTypes> = emptyList()
    ): Boolean {
        val page = this.loadPage(pageIndex)
        val result = page?.renderPageWithBitmap(
            bitmap,
            startX,
            startY,
            sizeX,
            sizeY,
            rotate,
            flags,
            renderOnly)
        page?.close()
        return result ?: false
    }

    /**
     * Same pattern as imageForPage, with the caller's transformation matrix.
     */
    fun renderPageWithMatrix(
        pageIndex: Int,
        matrix: Matrix,
        size: Size,
        rect: Rect?,
        flags: Int,
        renderOnly: List<PdfAnnotationSubTypes> = emptyList()
    ): Bitmap? {
        val page = this.loadPage(pageIndex)
        val bitmap = page?.renderPageWithMatrix(matrix, size, rect, flags, renderOnly)
        page?.close()
        return bitmap
    }

    /**
     * Saving non-incrementally to the path this document came from goes through a temp file; any
     * other combination, including an incremental save to the same path, writes directly.
     */
    @Throws(IOException::class)
    fun saveAsCopy(context: Context, path: String, flag: PdfDocumentSaveFlags): Boolean {
        if(
            (documentPath == path) && (flag != PdfDocumentSaveFlags.INCREMENTAL)
        ) {
            val tempFile = Files.createTempFile("androidpdfium", ".pdf")

            // On a native failure the temp file is deleted and the original file is left
            // untouched.
            if(
                !PdfLibrary.nativeSaveAsCopy(
                    pointer,
                    tempFile.absolutePathString(),
                    flag.value
                )
            ) { Files.delete(tempFile); return false }
            // The document is closed before the move replaces its source file. After a successful
            // same-path save this object has pointer 0, and the path must be reopened.
            close()
            Files.move(tempFile, Paths.get(path), StandardCopyOption.REPLACE_EXISTING)
            return true
        }
        return PdfLibrary.nativeSaveAsCopy(pointer, path, flag.value)
    }

    /**
     * Same temp-file route as saveAsCopy, but taken for every same-path save; security options are
     * passed field by field.
     */
    @Throws(IOException::class)
    fun saveWithSecurity(context: Context, path: String, security: PdfDocumentSecurityOptions): Boolean {
        if( documentPath == path ){
            val tempFile= Files.createTempFile("androidpdfium", ".pdf")
            if(
                !PdfLibrary.nativeSaveWithSecurity(
                    pointer,
                    tempFile.absolutePathString(),
                    security.ownerPassword,
                    security.userPassword,
                    security.keyLength,
                    security.permissions,
                    security.encryptionAlgorithm.value)
            ){ Files.delete(tempFile); return false }
            close()
            Files.move(tempFile, Paths.get(path), StandardCopyOption.REPLACE_EXISTING)
            return true
        }
        return PdfLibrary.nativeSaveWithSecurity(
            pointer,
            path,
            security.ownerPassword,
            security.userPassword,
            security.keyLength,
            security.permissions,
            security.encryptionAlgorithm.value)
    }

    fun setBinaryValue(key: String, value: ByteArray): Boolean =
        PdfLibrary.nativeDocSetBinaryValue(pointer, key, value)

    fun setBoolValue(key: String, value: Boolean): Boolean =
        PdfLibrary.nativeDocSetBoolValue(pointer, key, value)

    fun setIntValue(key: String, value: Int): Boolean =
        PdfLibrary.nativeDocSetIntValue(pointer, key, value)

    fun setNumberValue(key: String, value: Float): Boolean =
        PdfLibrary.nativeDocSetNumberValue(pointer, key, value)

    /**
     * The value is stored as null-terminated UTF-16 text.
     */
    fun setStringValue(key: String, value: String): Boolean =
        PdfLibrary.nativeDocSetStringValue(pointer, key, StringSupport.toUTF16NullTerminated(value))

    companion object {

        // Records a single page drawn by drawer with Android's PdfDocument and returns the
        // serialized PDF bytes.
        internal fun createPdfAsByteArray(
            pageSize: Size,
            rotation: PdfRotation,
            drawer: (Canvas, android.graphics.Rect) -> Unit
        ): ByteArray {
            val doc = android.graphics.pdf.PdfDocument()
            var width = pageSize.width
            var height = pageSize.height
            // A quarter-turn rotation swaps the page's width and height. For example, 600x800 with
            // ROTATION_90 gives an 800x600 page.
            if(rotation == PdfRotation.ROTATION_270 || rotation == PdfRotation.ROTATION_90) {
                width = pageSize.height
                height = pageSize.width
            }
            // Android pages are built from integer sizes, so fractional point sizes are truncated,
            // and this page is numbered 1.
            val pageInfo = android.graphics.pdf.PdfDocument.PageInfo.Builder(
                width.toInt(), height.toInt(), 1
            ).create()
            val page = doc.startPage(pageInfo)
            val canvas = page.canvas
            if(rotation != PdfRotation.ROTATION_0) {
                // For a rotation whose value is 1 the angle is -90 degrees, and the canvas is
                // rotated about the page center.
                val angle = (rotation.value * -1) * 90f
                val center = Point(width / 2f, height / 2f)

                canvas.translate(center.x, center.y)
                canvas.rotate(angle)

                // After rotating around the center, shift back by the half-extents of the rotated page
                val offsetX: Float
                val offsetY: Float
                // For the 800x600 example with ROTATION_90, the center is (400, 300). That gives
                // offsetX = -300 and offsetY = 400, so the canvas translates by (-300, -400) in
                // rotated coordinates. This puts the origin at a corner of the unrotated 600x800
                // area.
                if (rotation != PdfRotation.ROTATION_270 && rotation != PdfRotation.ROTATION_90) {
                    offsetX = -center.x
                    offsetY = center.y
                } else {
                    offsetX = -center.y
                    offsetY = center.x
                }

                // offsetY is negated here, so for ROTATION_180 both half-extents are subtracted.
                canvas.translate(offsetX, -offsetY)

            }
            // The drawer always gets a rect of the unrotated page size; the canvas transform maps
            // it onto the possibly swapped physical page.
            drawer(canvas, android.graphics.Rect(0, 0, pageSize.width.toInt(), pageSize.height.toInt()))
            doc.finishPage(page)

            val outputStream = ByteArrayOutputStream()
            // The document is written fully before it is closed, and the bytes are returned for
            // native loading.
            doc.writeTo(outputStream)
            doc.close()
            return outputStream.toByteArray()
        }

        // Opens the file with an empty password through the read-only constructor. It returns true
        // only for a PASSWORD error; any other PdfError, such as a missing file, gives false.
        fun isPasswordProtected(path: String): Boolean {
            try {
                PdfDocument(path, "", true).close()
                return false
            } catch (error: PdfError) {
                return error.errorCode == PdfErrorCode.PASSWORD
            }
        }
    }
}
