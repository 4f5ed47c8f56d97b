/*
 * Declares the Kotlin side of a JNI bridge to a native PDF engine. The companion's init block
 * loads the native-lib library, and all other members except initialize, finalize and
 * nativeGetFontInfo are external functions implemented there. Documents, pages, text pages,
 * annotations, page objects, fonts, actions, bookmarks, search handles, XObjects and path segments
 * cross the boundary as Long handles. A handle returned by one call is passed into the next: a
 * document handle from nativeLoadDocument feeds nativeLoadPage, and that page handle feeds
 * nativeTextPageLoad or nativeGetAnnot, each with a matching close call. Results come back as
 * return values or are written into holder objects such as Size, Rect, Location, Color or
 * MarkObjArgs that the caller creates and passes in, usually with a Boolean return.
 */
package com.belvirix.androidpdfium

import android.graphics.Bitmap
import com.belvirix.androidpdfium.util.Color
import com.belvirix.androidpdfium.util.ImageObjMetadata
import com.belvirix.androidpdfium.util.Location
import com.belvirix.androidpdfium.util.MarkObjArgs
import com.belvirix.androidpdfium.util.Matrix
import com.belvirix.androidpdfium.util.MatrixD
import com.belvirix.androidpdfium.util.PDFObjectItem
import com.belvirix.androidpdfium.util.PDFWordText
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.PointD
import com.belvirix.androidpdfium.util.QuadPoints
import com.belvirix.androidpdfium.util.Rect
import com.belvirix.androidpdfium.util.RectD
import com.belvirix.androidpdfium.util.Size

internal class PdfLibrary {

    /**
     * Shared by every caller; there is no per-instance state, so all handles are owned and tracked
     * by the code that receives them.
     */
    companion object {

        /**
         * Runs once, when the companion is first used, before any external call can reach native
         * code. If the library is missing, System.loadLibrary throws UnsatisfiedLinkError here and
         * no function in this class becomes usable.
         */
        init {
            System.loadLibrary("native-lib")
        }

        /**
         * Converts the chosen PdfFontLanguage to its charset Int and hands it to native setup.
         * With no argument, PdfFontLanguage.DEFAULT is used.
         */
        fun initialize(defaultFontLanguage: PdfFontLanguage = PdfFontLanguage.DEFAULT) {
            nativeInit(defaultFontLanguage.charset);
        }

        /**
         * Receives only the integer charset, not the enum, so native-lib never depends on
         * PdfFontLanguage itself.
         */
        @JvmStatic
        external fun nativeInit(charset: Int)

        /**
         * An ordinary companion function that tears down native state through nativeDestroy.
         * Nothing here records whether initialize ran, so the order of initialize, use and
         * finalize is up to the caller.
         */
        fun finalize() {
            nativeDestroy()
        }

        @JvmStatic
        external fun nativeDestroy()

        /**
         * Opens a PDF from a file path with a password and returns a Long document handle. Every
         * docPtr parameter below takes this handle, and nativeCloseDocument releases it.
         */
        @JvmStatic
        external fun nativeLoadDocument(path: String, password: String): Long

        /**
         * Builds a document from bytes already in memory. This variant takes no password.
         */
        @JvmStatic
        external fun nativeLoadMemoryDocument(data: ByteArray): Long

        /**
         * Releases a handle from nativeLoadDocument, nativeLoadMemoryDocument or
         * nativeCreateNewDocument.
         */
        @JvmStatic
        external fun nativeCloseDocument(docPtr: Long)

        /**
         * Page indices passed to nativeLoadPage, nativePageNew and nativePageMove are positions
         * among the pages this count reports.
         */
        @JvmStatic
        external fun nativeGetPageCount(docPtr: Long): Int

        /**
         * Returns the document permissions as a raw Int; this layer does not interpret the value.
         */
        @JvmStatic
        external fun nativeGetDocumentPermissions(docPtr: Long): Int

        /**
         * Together with nativeIsDocumentOwnerUnlocked, lets a caller tell an encrypted document
         * opened with the owner password apart from other cases.
         */
        @JvmStatic
        external fun nativeIsDocumentEncrypted(docPtr: Long): Boolean

        /**
         * Queried separately from encryption, so both answers have to be read to know how a
         * document was unlocked.
         */
        @JvmStatic
        external fun nativeIsDocumentOwnerUnlocked(docPtr: Long): Boolean

        /**
         * Returns a document handle with the same lifetime rules as a loaded one, ending with
         * nativeCloseDocument.
         */
        @JvmStatic
        external fun nativeCreateNewDocument(): Long

        /**
         * Turns a document handle plus index into a page handle, which is the pagePtr for
         * rendering, annotation, object and text-page calls; nativeClosePage releases it.
         */
        @JvmStatic
        external fun nativeLoadPage(docPtr: Long, pageIndex: Int): Long

        /**
         * Takes only the page handle, so the document it came from must stay open until this is
         * called.
         */
        @JvmStatic
        external fun nativeClosePage(pagePtr: Long)

        /**
         * Inserts a blank page at pageIndex with a Float width and height and returns its page
         * handle.
         */
        @JvmStatic
        external fun nativePageNew(docPtr: Long, pageIndex: Int, width: Float, height: Float): Long

        /**
         * Removes several pages in one call through an IntArray of indices.
         */
        @JvmStatic
        external fun nativePageDelete(docPtr: Long, pageIndices: IntArray)

        /**
         * Reports success as a Boolean; indices refer to page order at the moment of the call.
         */
        @JvmStatic
        external fun nativePageMove(docPtr: Long, fromIndex: Int, toIndex: Int): Boolean

        /**
         * Takes both a page handle and a page index, and writes the size into the caller's Size
         * object instead of returning one.
         */
        @JvmStatic
        external fun nativeGetPageSize(pagePtr: Long, pageIndex: Int, outMetrics: Size): Boolean

        /**
         * Float width and height come straight from the page handle, without the Size holder or a
         * page index.
         */
        @JvmStatic
        external fun nativeGetPageWidthF(pagePtr: Long): Float

        @JvmStatic
        external fun nativeGetPageHeightF(pagePtr: Long): Float

        /**
         * Bounds, media box and crop box are each returned as a new Rect, or null.
         */
        @JvmStatic
        external fun nativeGetPageBounds(pagePtr: Long): Rect?

        @JvmStatic
        external fun nativeGetPageMediaBox(pagePtr: Long): Rect?

        @JvmStatic
        external fun nativeGetPageCropBox(pagePtr: Long): Rect?

        @JvmStatic
        external fun nativeRenderPageBitmap(
            pagePtr: Long,
            bitmap: Bitmap,
            startX: Int,
            startY: Int,
            drawSizeHor: Int,
            drawSizeVer: Int,
            rotate: Int,
            renderAnnotations: Int,
            renderLCD: Int
        ): Boolean

        /**
         * Renders through a Matrix and a clip Rect instead of the offset, size and rotation used
         * by nativeRenderPageBitmap. The two Int switches mirror the annotation and LCD flags of
         * that function.
         */
        @JvmStatic
        external fun nativeRenderPageBitmapWithMatrix(
            pagePtr: Long,
            bitmap: Bitmap,
            matrix: Matrix,
            clipRect: Rect,
            renderAnnotations: Int,
            renderLCD: Int
        ): Boolean

        /**
         * This function and the three after it take the same viewport arguments as
         * nativeRenderPageBitmap: start offset, size and rotate. To map between page space and a
         * rendered bitmap, pass the values used for that render. Single points come back as Point
         * and rectangles as Rect, or null.
         */
        @JvmStatic
        external fun nativePageToDevice(
            pagePtr: Long,
            startX: Int,
            startY: Int,
            sizeX: Int,
            sizeY: Int,
            rotate: Int,
            pageX: Double,
            pageY: Double
        ): Point?

        @JvmStatic
        external fun nativeDeviceToPage(
            pagePtr: Long,
            startX: Int,
            startY: Int,
            sizeX: Int,
            sizeY: Int,
            rotate: Int,
            deviceX: Double,
            deviceY: Double
        ): Point?

        @JvmStatic
        external fun nativePageRectToDevice(
            pagePtr: Long,
            startX: Int,
            startY: Int,
            sizeX: Int,
            sizeY: Int,
            rotate: Int,
            left: Double,
            top: Double,
            right: Double,
            bottom: Double
        ): Rect?

        @JvmStatic
        external fun nativeDeviceRectToPage(
            pagePtr: Long,
            startX: Int,
            startY: Int,
            sizeX: Int,
            sizeY: Int,
            rotate: Int,
            left: Double,
            top: Double,
            right: Double,
            bottom: Double
        ): Rect?

        @JvmStatic
        external fun nativeGetView(ptr: Long, values: FloatArray): Long

        /**
         * Writes the destination location into the caller's Location and returns a Boolean.
         */
        @JvmStatic
        external fun nativeGetLocationInPage(pagePtr: Long, value: Location): Boolean

        /**
         * Sets which page a destination handle points at.
         */
        @JvmStatic
        external fun nativeDestSetDestPageIndex(destPtr: Long, pageIndex: Int): Boolean

        /**
         * Sends each of x, y and zoom with its own has-flag, so a value of zero and an absent
         * value are distinct inputs. It returns a Long rather than a Boolean.
         */
        @JvmStatic
        external fun nativeDestSetLocationInPage(
            destPtr: Long,
            hasXVal: Boolean,
            xVal: Float,
            hasYVal: Boolean,
            yVal: Float,
            hasZoomVal: Boolean,
            zoomVal: Float
        ): Long

        /**
         * Needs the document handle as well as the destination handle to resolve a page index.
         */
        @JvmStatic
        external fun nativeGetDestPageIndex(docPtr: Long, destPtr: Long): Int

        /**
         * The action type is passed as a Long, and the result is a new action handle for the
         * setters below.
         */
        @JvmStatic
        external fun nativeActionCreateNew(docPtr: Long, actionType: Long): Long

        /**
         * Returns a destination handle that nativeGetDestPageIndex can read.
         */
        @JvmStatic
        external fun nativeActionGetDest(docPtr: Long, actionPtr: Long): Long

        /**
         * Takes the target page index as a Long, unlike the Int page indices used elsewhere.
         */
        @JvmStatic
        external fun nativeActionCreateNewDest(docPtr: Long, destPageIndex: Long): Long

        /**
         * File paths are read back as String but written by the next declaration as raw ByteArray,
         * so the caller picks the byte encoding. The same split applies to bookmark titles,
         * annotation strings and document or page string values.
         */
        @JvmStatic
        external fun nativeActionGetFilePath(actionPtr: Long): String?

        @JvmStatic
        external fun nativeActionSetFilePath(actionPtr: Long, path: ByteArray): Boolean

        /**
         * The named destination is passed as a String here, not as bytes.
         */
        @JvmStatic
        external fun nativeActionSetNamedDest(actionPtr: Long, name: String): Boolean

        /**
         * Returns the action type as a Long, the same type nativeActionCreateNew takes.
         */
        @JvmStatic
        external fun nativeActionGetType(actionPtr: Long): Long

        /**
         * Reading a URI needs the document handle; setting one (next declaration) needs only the
         * action handle.
         */
        @JvmStatic
        external fun nativeActionGetURIPath(docPtr: Long, actionPtr: Long): String?

        @JvmStatic
        external fun nativeActionSetURIPath(actionPtr: Long, uri: String): Boolean

        /**
         * Takes its title argument as a Long. Text titles go through nativeBookmarkSetTitle as
         * bytes.
         */
        @JvmStatic
        external fun nativeBookmarkCreateNew(docPtr: Long, title: Long): Long

        /**
         * Returns a Long rather than the Boolean used by most setters.
         */
        @JvmStatic
        external fun nativeBookmarkSetTitle(bookmarkPtr: Long, title: ByteArray): Long

        /**
         * Removal and lookup both work within a single document given by docPtr.
         */
        @JvmStatic
        external fun nativeBookmarkRemove(docPtr: Long, bookmarkPtr: Long): Boolean

        /**
         * Looks a bookmark up by encoded title bytes and returns its handle.
         */
        @JvmStatic
        external fun nativeBookmarkFind(docPtr: Long, title: ByteArray): Long

        /**
         * Links an action handle, such as one from nativeActionCreateNew, to a bookmark.
         */
        @JvmStatic
        external fun nativeBookmarkSetAction(docPtr: Long, bookmarkPtr: Long, action: Long): Boolean

        /**
         * Returns an action handle that the nativeAction getters can read.
         */
        @JvmStatic
        external fun nativeBookmarkGetAction(bookmarkPtr: Long): Long

        /**
         * Returns a destination handle for nativeGetDestPageIndex.
         */
        @JvmStatic
        external fun nativeBookmarkGetDest(docPtr: Long, bookmarkPtr: Long): Long

        /**
         * Walk the outline tree by taking the first child of a node, then following
         * nativeBookmarkGetNextSibling from it. Calling this with the child and repeating descends
         * level by level.
         */
        @JvmStatic
        external fun nativeBookmarkGetFirstChild(docPtr: Long, bookmarkPtr: Long): Long

        /**
         * Needs the document handle as well as the current bookmark.
         */
        @JvmStatic
        external fun nativeBookmarkGetNextSibling(docPtr: Long, bookmarkPtr: Long): Long

        /**
         * Titles come back as String, although they are written as bytes.
         */
        @JvmStatic
        external fun nativeBookmarkGetTitle(bookmarkPtr: Long): String?

        @JvmStatic
        external fun nativeGetLineCount(textPage: Long): Int
        /**
         * Fills the caller's PDFWordText with one word from line lineIndex and returns a Boolean.
         * nativeGetLineCount and nativeGetWordCountInLine give the ranges to iterate over. bbox is
         * a Long handle, and isEndOfLineExclusion is passed as an Int, not a Boolean.
         */
        @JvmStatic
        external fun nativeGetLineWord(
            textPage: Long,
            bbox: Long,
            lineIndex: Int,
            x0: Int,
            y0: Int,
            isEndOfLineExclusion: Int,
            outWord: PDFWordText
        ): Boolean

        /**
         * Gives the number of words in one line, for looping over nativeGetLineWord.
         */
        @JvmStatic
        external fun nativeGetWordCountInLine(textPage: Long, lineIndex: Int): Int

        /**
         * Rotation is read and written as a plain Int.
         */
        @JvmStatic
        external fun nativeGetPageRotation(pagePtr: Long): Int

        /**
         * Returns nothing, so a caller cannot tell from this call whether the rotation was
         * applied.
         */
        @JvmStatic
        external fun nativeSetPageRotation(pagePtr: Long, rotation: Int)

        /**
         * Releases a page-object handle directly; nativePageRemoveObject takes a PdfPageObject
         * instead.
         */
        @JvmStatic
        external fun nativeDestroyPageObject(pageObjectPtr: Long)

        /**
         * Returns a font handle looked up by face name. The font getters below read it, and
         * nativeFontClose releases it.
         */
        @JvmStatic
        external fun nativeLoadSystemFont(faceName: String): Long

        /**
         * Family name and face name are separate queries on the same font handle, either of which
         * may be null.
         */
        @JvmStatic
        external fun nativeFontGetFamilyName(fontPtr: Long): String?

        @JvmStatic
        external fun nativeFontGetFaceName(fontPtr: Long): String?

        @JvmStatic
        external fun nativeFontIsStandard(fontPtr: Long): Boolean

        /**
         * Bold, italic and standard-font status are answered one Boolean at a time.
         */
        @JvmStatic
        external fun nativeFontIsBold(fontPtr: Long): Boolean

        @JvmStatic
        external fun nativeFontIsItalic(fontPtr: Long): Boolean

        /**
         * Ends a font handle from nativeLoadSystemFont.
         */
        @JvmStatic
        external fun nativeFontClose(fontPtr: Long)

        /**
         * Returns names that nativeLoadSystemFont can be asked for, or null.
         */
        @JvmStatic
        external fun nativeGetSystemFontNames(): Array<String>?

        @JvmStatic
        external fun nativeAnnotGetPageRotation(annotPtr: Long): Int

        /**
         * The content rect comes back as a new Rect or null. The annotation rect below is instead
         * exchanged through a Rect the caller supplies.
         */
        @JvmStatic
        external fun nativeAnnotGetContentRect(annotPtr: Long): Rect?

        @JvmStatic
        external fun nativeAnnotSetRect(annotPtr: Long, rect: Rect): Boolean

        /**
         * Writes into the caller's Rect and returns a Boolean, so on false the Rect may hold
         * whatever it held before.
         */
        @JvmStatic
        external fun nativeAnnotGetRect(annotPtr: Long, rect: Rect): Boolean

        /**
         * Removes a keyed value; filterPtr is passed through as a Long alongside the annotation
         * handle.
         */
        @JvmStatic
        external fun nativeAnnotRemoveValue(
            annotPtr: Long,
            filterPtr: Long,
            key: String
        ): Boolean

        /**
         * The subtype Int is the same code accepted by nativeCreateAnnot,
         * nativeAnnotIsSupportedSubtype and nativePageRemoveAnnotByType.
         */
        @JvmStatic
        external fun nativeAnnotGetSubtype(annotPtr: Long): Int

        /**
         * Integer, string, number, binary and boolean values are each set and read by key through
         * their own function pair. nativeAnnotGetValueType and nativeAnnotHasKey tell a caller
         * which getter applies.
         */
        @JvmStatic
        external fun nativeAnnotSetIntValue(annotPtr: Long, key: String, value: Int): Boolean

        /**
         * Returns a bare Int with no success flag, so a missing key cannot be told apart from a
         * stored value without nativeAnnotHasKey.
         */
        @JvmStatic
        external fun nativeAnnotGetIntValue(annotPtr: Long, key: String): Int

        /**
         * Flags are a single Int bit set, read and written as a whole.
         */
        @JvmStatic
        external fun nativeAnnotSetFlags(annotPtr: Long, flags: Int): Boolean

        /**
         * Returns the full flag Int, so changing one bit means reading, masking and writing back
         * through nativeAnnotSetFlags.
         */
        @JvmStatic
        external fun nativeAnnotGetFlags(annotPtr: Long): Int

        /**
         * The value is raw bytes, encoded by the caller; nativeAnnotGetStringValue returns a
         * String.
         */
        @JvmStatic
        external fun nativeAnnotSetStringValue(
            annotPtr: Long,
            key: String,
            value: ByteArray
        ): Boolean

        /**
         * Strings read from annotation keys may be null; nativeAnnotGetAP reads the appearance
         * stream for a given mode in the same way.
         */
        @JvmStatic
        external fun nativeAnnotGetStringValue(annotPtr: Long, key: String): String?

        @JvmStatic
        external fun nativeAnnotGetAP(annotPtr: Long, appearanceMode: Int): String?

        @JvmStatic
        external fun nativeAnnotGetNumberValue(
            annotPtr: Long,
            key: String,
            defaultValue: Float = 0f
        ): Float

        /**
         * Number getters take a fallback default value; this setter only stores a Float.
         */
        @JvmStatic
        external fun nativeAnnotSetNumberValue(
            annotPtr: Long,
            key: String,
            value: Float
        ): Boolean

        /**
         * Binary values are read with the key alone, while nativeAnnotSetBinaryValue also takes
         * filterPtr.
         */
        @JvmStatic
        external fun nativeAnnotGetBinaryValue(annotPtr: Long, key: String): ByteArray?

        @JvmStatic
        external fun nativeAnnotSetBinaryValue(
            annotPtr: Long,
            filterPtr: Long,
            key: String,
            value: ByteArray
        ): Boolean

        /**
         * Returns the stored type of a key as an Int, for choosing between the typed getters.
         */
        @JvmStatic
        external fun nativeAnnotGetValueType(annotPtr: Long, key: String): Int

        /**
         * Booleans are stored and read by key like the other value types.
         */
        @JvmStatic
        external fun nativeAnnotSetBoolValue(
            annotPtr: Long,
            key: String,
            value: Boolean
        ): Boolean

        /**
         * Returns a plain Boolean, so false is also what a caller sees for a key that was never
         * set.
         */
        @JvmStatic
        external fun nativeAnnotGetBoolValue(annotPtr: Long, key: String): Boolean

        /**
         * Objects inside an annotation are addressed by index from 0 up to this count; removal by
         * index shifts the indices after it.
         */
        @JvmStatic
        external fun nativeAnnotGetObjectCount(annotPtr: Long): Int

        /**
         * Returns a page-object handle by position.
         */
        @JvmStatic
        external fun nativeAnnotGetObject(annotPtr: Long, index: Int): Long

        /**
         * Removes by index rather than by handle.
         */
        @JvmStatic
        external fun nativeAnnotRemoveObject(annotPtr: Long, index: Int): Boolean

        /**
         * Passes the Kotlin PdfPageObject itself to native code, not a Long handle, despite the
         * parameter name; the update variant does the same.
         */
        @JvmStatic
        external fun nativeAnnotAppendObject(annotPtr: Long, objectPtr: PdfPageObject): Boolean

        /**
         * Receives the PdfPageObject instance, like nativeAnnotAppendObject.
         */
        @JvmStatic
        external fun nativeAnnotUpdateObject(annotPtr: Long, objectPtr: PdfPageObject): Boolean

        /**
         * Takes only the annotation handle.
         */
        @JvmStatic
        external fun nativeAnnotUpdateObjectAP(annotPtr: Long): Boolean

        /**
         * Checks whether a key exists before a typed getter is used.
         */
        @JvmStatic
        external fun nativeAnnotHasKey(annotPtr: Long, key: String): Boolean

        /**
         * Both support checks take only a subtype code and need no handle, so they can run before
         * any annotation exists.
         */
        @JvmStatic
        external fun nativeAnnotIsObjectSupportedSubtype(subtype: Int): Boolean

        /**
         * Answers for a subtype code alone.
         */
        @JvmStatic
        external fun nativeAnnotIsSupportedSubtype(subtype: Int): Boolean

        /**
         * Returns the indices of pages holding annotations of one subtype, or null.
         */
        @JvmStatic
        external fun nativeAnnotGetAnnotatedPagesIndices(docPtr: Long, subtype: Int): IntArray?

        @JvmStatic
        external fun nativeAnnotSetColor(
            annotPtr: Long,
            index: Int,
            red: Int,
            green: Int,
            blue: Int,
            alpha: Int
        ): Boolean

        /**
         * Colour is written as four separate Ints with an index choosing which colour entry, and
         * read back as a Color or null.
         */
        @JvmStatic
        external fun nativeAnnotGetColor(annotPtr: Long, index: Int): Color?

        @JvmStatic
        external fun nativeAnnotGetLinkedAnnot(
            annotPtr: Long,
            key: String
        ): Long

        /**
         * Returns an action handle that the nativeAction getters can read.
         */
        @JvmStatic
        external fun nativeAnnotGetAction(annotPtr: Long): Long

        /**
         * Needs the document handle between the annotation and the action.
         */
        @JvmStatic
        external fun nativeAnnotSetAction(
            annotPtr: Long,
            docPtr: Long,
            action: Long
        ): Boolean

        /**
         * Append adds a new quad set, while nativeAnnotSetAttachmentPoints overwrites the one at a
         * Long index. nativeAnnotCountAttachmentPoints, which also returns a Long, bounds that
         * index.
         */
        @JvmStatic
        external fun nativeAnnotAppendAttachmentPoints(
            annotPtr: Long,
            quadPoints: QuadPoints
        ): Boolean

        /**
         * Overwrites the quad set at a Long index, unlike append.
         */
        @JvmStatic
        external fun nativeAnnotSetAttachmentPoints(
            annotPtr: Long,
            index: Long,
            quadPoints: QuadPoints
        ): Boolean

        /**
         * Tells a caller whether any quad sets exist before counting or reading them.
         */
        @JvmStatic
        external fun nativeAnnotHasAttachmentPoints(annotPtr: Long): Boolean

        /**
         * Each attachment entry comes back as a QuadPoints or null.
         */
        @JvmStatic
        external fun nativeAnnotGetAttachmentPoints(annotPtr: Long, index: Long): QuadPoints?

        @JvmStatic
        external fun nativeAnnotCountAttachmentPoints(annotPtr: Long): Long

        /**
         * Alignment is a raw Int code.
         */
        @JvmStatic
        external fun nativeAnnotSetTextAlignment(annotPtr: Long, alignment: Int): Boolean

        /**
         * Removal, direct setting and fallback generation of appearance streams all work per
         * annotation. The Int appearanceMode picks which stream the first two affect.
         */
        @JvmStatic
        external fun nativeAnnotRemoveAP(annotPtr: Long, appearanceMode: Int, flag: Boolean): Boolean

        /**
         * The stream content is passed as raw bytes.
         */
        @JvmStatic
        external fun nativeAnnotSetAP(annotPtr: Long, appearanceMode: Int, value: ByteArray): Boolean

        /**
         * Takes only the annotation handle.
         */
        @JvmStatic
        external fun nativeAnnotGenerateAPFallback(annotPtr: Long): Boolean

        /**
         * Reads count characters starting at start from a text page handle made by
         * nativeTextPageLoad, not from a page handle.
         */
        @JvmStatic
        external fun nativeTextPageGetText(textPage: Long, start: Int, count: Int): String?
        @JvmStatic
        external fun nativeTextPageCountRects(textPage: Long, start: Int, count: Int): Int

        /**
         * Reads one rectangle by index. The preceding count call over a start and count range
         * gives how many rectangles there are.
         */
        @JvmStatic
        external fun nativeTextGetRect(textPage: Long, rectIndex: Int): Rect?

        @JvmStatic
        external fun nativeTextFindStart(
            textPage: Long,
            findWhat: ByteArray,
            flags: Long,
            startIndex: Int
        ): Long

        /**
         * A search runs as nativeTextFindStart, which takes the query as bytes, Long flags and a
         * start index and returns a handle. Then come nativeTextFindNext or nativeTextFindPrev,
         * reads of the match index and count, and finally this close.
         */
        @JvmStatic
        external fun nativeTextFindClose(searchHandle: Long)

        /**
         * Steps forward to the next match and returns a Boolean.
         */
        @JvmStatic
        external fun nativeTextFindNext(searchHandle: Long): Boolean

        /**
         * Steps back to the previous match.
         */
        @JvmStatic
        external fun nativeTextFindPrev(searchHandle: Long): Boolean

        /**
         * Gives the length of the current match.
         */
        @JvmStatic
        external fun nativeTextGetSchCount(searchHandle: Long): Int

        /**
         * Gives the character index where the current match starts.
         */
        @JvmStatic
        external fun nativeTextGetSchResultIndex(searchHandle: Long): Int
        /**
         * Copies pages from the source into the destination document at index. The selection is
         * described by the pageRange String, not by an index array.
         */
        @JvmStatic
        external fun nativeImportPages(
            destDocPtr: Long,
            srcDocPtr: Long,
            pageRange: String,
            index: Int
        ): Boolean

        /**
         * Opens a text page from a page handle. All textPage parameters take this handle, and
         * nativeCloseTextPage releases it.
         */
        @JvmStatic
        external fun nativeTextPageLoad(pagePtr: Long): Long

        /**
         * Creates a rectangle page object from Float position and size and returns its handle.
         */
        @JvmStatic
        external fun nativePageObjCreateNewRect(x: Float, y: Float, w: Float, h: Float): Long

        /**
         * Annotations on a page are reached by index from 0 up to this count. nativeCloseAnnot
         * releases a handle from nativeGetAnnot.
         */
        @JvmStatic
        external fun nativeGetAnnotCount(pagePtr: Long): Int

        @JvmStatic
        external fun nativeGetAnnot(pagePtr: Long, index: Int): Long

        /**
         * Receives the PdfAnnotation object itself rather than a Long handle.
         */
        @JvmStatic
        external fun nativeGetAnnotIndex(pagePtr: Long, annotPtr: PdfAnnotation): Int

        /**
         * Releases an annotation handle from nativeGetAnnot.
         */
        @JvmStatic
        external fun nativeCloseAnnot(annotPtr: Long)

        /**
         * Receives the PdfPage object itself, not a page handle, plus a subtype code, and returns
         * the new annotation handle.
         */
        @JvmStatic
        external fun nativeCreateAnnot(pagePtr: PdfPage, subtype: Int): Long

        /**
         * Removes by index, so indices after the removed annotation shift down.
         */
        @JvmStatic
        external fun nativeRemoveAnnot(pagePtr: Long, index: Int): Boolean

        /**
         * Mirrors nativeAnnotRemoveValue at page level, including the filterPtr argument.
         */
        @JvmStatic
        external fun nativePageRemoveValue(pagePtr: Long, filterPtr: Long, key: String): Boolean

        /**
         * Returns all page text in one String, or null, without a separate text page handle.
         */
        @JvmStatic
        external fun nativePageGetAllText(pagePtr: Long): String?

        @JvmStatic
        external fun nativePageCountObjects(pagePtr: Long): Int

        /**
         * Returns a page-object handle by position.
         */
        @JvmStatic
        external fun nativePageGetObject(pagePtr: Long, index: Int): Long

        /**
         * Rebuilds the annotation appearance from the handle alone.
         */
        @JvmStatic
        external fun nativeAnnotRegenerateAP(annotPtr: Long): Boolean

        /**
         * Dash patterns travel as IntArray and vertices as FloatArray, and the getters may return
         * null.
         */
        @JvmStatic
        external fun nativeAnnotSetDashArray(annotPtr: Long, values: IntArray): Boolean

        @JvmStatic
        external fun nativeAnnotGetDashArray(annotPtr: Long): IntArray?

        @JvmStatic
        external fun nativeAnnotSetVertices(annotPtr: Long, values: FloatArray): Boolean

        /**
         * Returns the vertex array, or null.
         */
        @JvmStatic
        external fun nativeAnnotGetVertices(annotPtr: Long): FloatArray?

        @JvmStatic
        external fun nativePageRemoveObject(pagePtr: Long, objectPtr: PdfPageObject): Boolean

        /**
         * Inserts by Long handle, unlike nativePageRemoveObject, which takes the PdfPageObject
         * instance.
         */
        @JvmStatic
        external fun nativePageInsertObject(pagePtr: Long, objectPtr: Long)

        /**
         * The font handle returned here is the same kind nativeAnnotSetFont accepts.
         */
        @JvmStatic
        external fun nativeAnnotGetFont(annotPtr: Long): Long

        /**
         * Takes a font handle such as one from nativeLoadSystemFont.
         */
        @JvmStatic
        external fun nativeAnnotSetFont(annotPtr: Long, fontPtr: Long): Boolean

        /**
         * Returns the index of the character at a page point, searching within the given x and y
         * tolerances.
         */
        @JvmStatic
        external fun nativeTextPageGetCharIndexAtPos(
            textPage: Long,
            x: Double,
            y: Double,
            xTolerance: Double,
            yTolerance: Double
        ): Int

        /**
         * Per-character queries take an index into the text page.
         */
        @JvmStatic
        external fun nativeTextPageGetFontSize(textPage: Long, charIndex: Int): Double

        /**
         * The output Int selects what is returned, and the result may be null.
         */
        @JvmStatic
        external fun nativeTextPageGetFontInfo(
            textPage: Long,
            charIndex: Int,
            output: Int
        ): String?

        @JvmStatic
        external fun nativeTextPageGetLooseCharBox(
            textPage: Long,
            charIndex: Int,
            outRect: Rect
        ): Boolean

        /**
         * Writes a copy to path. The Long version is passed through unchanged.
         */
        @JvmStatic
        external fun nativeSaveAsCopy(
            docPtr: Long,
            path: String,
            version: Long
        ): Boolean

        /**
         * Reads an object position by index from a document handle.
         */
        @JvmStatic
        external fun nativeGetObjectPosition(docPtr: Long, index: Int): Long

        /**
         * Sets how line joins are drawn, using an Int code.
         */
        @JvmStatic
        external fun nativeAnnotSetLineJoin(annotPtr: Long, cap: Int): Boolean

        /**
         * Line coordinates go in and come out as a flat FloatArray, and the getter may return
         * null.
         */
        @JvmStatic
        external fun nativeAnnotSetLineCoordinates(annotPtr: Long, values: FloatArray): Boolean

        @JvmStatic
        external fun nativeAnnotGetLineCoordinates(annotPtr: Long): FloatArray?

        @JvmStatic
        external fun nativeTextCountRects(
            textPage: Long,
            startCharIndex: Int,
            charCount: Int
        ): Int

        /**
         * Stores raw bytes under a key on the page, with the same filterPtr argument as the page
         * remove call.
         */
        @JvmStatic
        external fun nativePageSetBinaryValue(pagePtr: Long, filterPtr: Long, key: String, value: ByteArray): Boolean

        /**
         * Hit-tests Int coordinates on a page and writes the result into the caller's
         * PDFObjectItem, returning a Boolean.
         */
        @JvmStatic
        external fun nativeGetObjectForBound(
            docPtr: Long,
            pagePtr: Long,
            x: Int,
            y: Int,
            item: PDFObjectItem
        ): Boolean

        /**
         * Moves an annotation icon to Float coordinates.
         */
        @JvmStatic
        external fun nativeMoveIconTo(
            annotPtr: Long,
            x: Float,
            y: Float,
        ): Boolean

        /**
         * Document-level key-value store with the same typed pairs as the annotation and page
         * ones. Strings and binaries are written as bytes, and Int or Float getters return bare
         * values with no success flag.
         */
        @JvmStatic
        external fun nativeDocSetBoolValue(
            docPtr: Long,
            key: String,
            value: Boolean
        ): Boolean

        /**
         * Returns a plain Boolean, so an unset key also reads as false.
         */
        @JvmStatic
        external fun nativeDocGetBoolValue(docPtr: Long, key: String): Boolean

        /**
         * Removes a document key.
         */
        @JvmStatic
        external fun nativeDocRemoveValue(docPtr: Long, key: String): Boolean

        /**
         * The value is passed as bytes encoded by the caller.
         */
        @JvmStatic
        external fun nativeDocSetStringValue(
            docPtr: Long,
            key: String,
            value: ByteArray
        ): Boolean

        /**
         * The string getter may return null.
         */
        @JvmStatic
        external fun nativeDocGetStringValue(docPtr: Long, key: String): String?

        @JvmStatic
        external fun nativeDocSetIntValue(
            docPtr: Long,
            key: String,
            value: Int
        ): Boolean

        /**
         * Returns a bare Int with no way to tell that a key is missing.
         */
        @JvmStatic
        external fun nativeDocGetIntValue(docPtr: Long, key: String): Int

        /**
         * Stores a Float under a key.
         */
        @JvmStatic
        external fun nativeDocSetNumberValue(
            docPtr: Long,
            key: String,
            value: Float
        ): Boolean

        /**
         * Returns a bare Float.
         */
        @JvmStatic
        external fun nativeDocGetNumberValue(docPtr: Long, key: String): Float

        /**
         * Stores raw bytes under a key.
         */
        @JvmStatic
        external fun nativeDocSetBinaryValue(
            docPtr: Long,
            key: String,
            value: ByteArray
        ): Boolean

        /**
         * The binary getter may return null.
         */
        @JvmStatic
        external fun nativeDocGetBinaryValue(docPtr: Long, key: String): ByteArray?

        @JvmStatic
        external fun nativePageSetBoolValue(
            pagePtr: Long,
            key: String,
            value: Boolean
        ): Boolean

        /**
         * Page-level counterpart of the document key-value calls: typed pairs by key, with bytes
         * for string writes.
         */
        @JvmStatic
        external fun nativePageGetBoolValue(pagePtr: Long, key: String): Boolean

        /**
         * Stores an Int under a page key.
         */
        @JvmStatic
        external fun nativePageSetIntValue(
            pagePtr: Long,
            key: String,
            value: Int
        ): Boolean

        /**
         * Returns a bare Int.
         */
        @JvmStatic
        external fun nativePageGetIntValue(pagePtr: Long, key: String): Int

        /**
         * Stores a Float under a page key.
         */
        @JvmStatic
        external fun nativePageSetNumberValue(
            pagePtr: Long,
            key: String,
            value: Float
        ): Boolean

        /**
         * Returns a bare Float.
         */
        @JvmStatic
        external fun nativePageGetNumberValue(pagePtr: Long, key: String): Float

        /**
         * Takes the string value as bytes.
         */
        @JvmStatic
        external fun nativePageSetStringValue(
            pagePtr: Long,
            key: String,
            value: ByteArray
        ): Boolean

        /**
         * The string getter may return null.
         */
        @JvmStatic
        external fun nativePageGetStringValue(pagePtr: Long, key: String): String?

        @JvmStatic
        external fun nativePageGetBinaryValue(pagePtr: Long, key: String): ByteArray?

        @JvmStatic
        external fun nativeFormObjCountObjects(pagePtr: Long): Int

        /**
         * The count comes back as Int, but this getter takes its index as a Long.
         */
        @JvmStatic
        external fun nativeFormObjGetObject(pagePtr: Long, index: Long): Long

        /**
         * Writes the form object's transform into the caller's Matrix.
         */
        @JvmStatic
        external fun nativeFormObjGetMatrix(pagePtr: Long, matrix: Matrix): Boolean

        /**
         * Saves with user and owner passwords, a key length, a revision and a permission Int, all
         * passed straight to native code.
         */
        @JvmStatic
        external fun nativeSaveWithSecurity(
            docPtr: Long,
            path: String,
            userPassword: String,
            ownerPassword: String,
            keyLen: Int,
            revision: Int,
            permission: Int
        ): Boolean

        /**
         * Reads the image transform as a MatrixD of Doubles, or null. The setter takes the six a
         * to f values as separate Doubles.
         */
        @JvmStatic
        external fun nativeImageObjGetMatrix(
            imgPtr: Long,
        ): MatrixD?

        @JvmStatic
        external fun nativeImageObjSetMatrix(
            imgPtr: Long,
            a: Double,
            b: Double,
            c: Double,
            d: Double,
            e: Double,
            f: Double
        ): Boolean

        /**
         * Image data is available as a Bitmap, as decoded or raw bytes, as metadata that also
         * needs the page handle, and as a filter list read by index up to
         * nativeImageObjGetImageFilterCount.
         */
        @JvmStatic
        external fun nativeImageObjGetBitmap(
            imgPtr: Long,
        ): Bitmap?

        @JvmStatic
        external fun nativeImageObjGetImageMetadata(
            imgPtr: Long,
            pagePtr: Long,
        ): ImageObjMetadata?

        @JvmStatic
        external fun nativeImageObjGetImageFilterCount(
            imgPtr: Long
        ): Int

        /**
         * Returns one filter name by index, or null.
         */
        @JvmStatic
        external fun nativeImageObjGetImageFilter(
            imgPtr: Long,
            index: Int
        ): String?

        @JvmStatic
        external fun nativeImageObjGetImageDataDecoded(
            imgPtr: Long,
        ): ByteArray?

        @JvmStatic
        external fun nativeImageObjGetImageDataRaw(
            imgPtr: Long,
        ): ByteArray?

        @JvmStatic
        external fun nativeImageObjSetBitmap(
            imgPtr: Long,
            pagePtr: Long,
            bmp: Bitmap
        ): Boolean

        /**
         * The type comes back as a raw Int code.
         */
        @JvmStatic
        external fun nativePageObjectGetType(objectPtr: Long): Int

        /**
         * The rect may be null.
         */
        @JvmStatic
        external fun nativePageObjectGetRect(objectPtr: Long): Rect?

        @JvmStatic
        external fun nativePageObjectSetStrokeColor(objectPtr: Long, color: Color): Boolean

        /**
         * Applies an alpha Int to appearance streams using only a page handle.
         */
        @JvmStatic
        external fun nativeSetAlphaInAP(pagePtr: Long, alpha: Int): Boolean

        /**
         * The option Int is passed through to the flatten operation.
         */
        @JvmStatic
        external fun nativePageFlatten(pagePtr: Long, option: Int): Boolean

        /**
         * Creates a text object from a font name String and size and returns its handle.
         * nativeTextSetText then supplies its content as bytes.
         */
        @JvmStatic
        external fun nativePageObjectNewTextObj(docPtr: Long, font: String, fontSize: Float): Long

        /**
         * Join, cap and stroke width are set one call at a time on a page-object handle, with
         * matching getters further down.
         */
        @JvmStatic
        external fun nativePageObjectSetLineJoin(objPtr: Long, lineJoin: Int): Boolean

        @JvmStatic
        external fun nativePageObjectSetLineCap(objPtr: Long, lineCap: Int): Boolean

        @JvmStatic
        external fun nativePageObjectSetStrokeWidth(objPtr: Long, strokeWidth: Float): Boolean

        /**
         * Returns the stroke width as a bare Float.
         */
        @JvmStatic
        external fun nativePageObjectGetStrokeWidth(objPtr: Long): Float

        /**
         * Returns a bare Float with no success flag.
         */
        @JvmStatic
        external fun nativeTextObjGetFontSize(objPtr: Long): Float

        /**
         * Loads a form object from a page at an index and returns its handle.
         */
        @JvmStatic
        external fun nativeLoadFormFromDocument(docPtr: Long, pagePtr: Long, index: Int): Long

        /**
         * Builds an XObject handle from a page. nativeFormFromXObject turns it into a form handle,
         * and nativeCloseXObject releases the XObject.
         */
        @JvmStatic
        external fun nativeXObjectFromPage(docPtr: Long, pagePtr: Long, index: Int): Long

        /**
         * Takes an XObject handle and returns a form handle.
         */
        @JvmStatic
        external fun nativeFormFromXObject(xobjectPtr: Long): Long

        /**
         * Releases a handle from nativeXObjectFromPage.
         */
        @JvmStatic
        external fun nativeCloseXObject(xobjectPtr: Long)

        /**
         * Removes annotations by subtype code rather than by index.
         */
        @JvmStatic
        external fun nativePageRemoveAnnotByType(
            pagePtr: Long,
            annotationSubType: Int
        ): Boolean

        /**
         * Appearance rotation is stored and read as a Float.
         */
        @JvmStatic
        external fun nativeAnnotSetAPRotation(
            annotPtr: Long,
            rotation: Float
        ): Boolean

        /**
         * Returns a bare Float.
         */
        @JvmStatic
        external fun nativeAnnotGetAPRotation(
            annotPtr: Long
        ): Float

        /**
         * Updates the appearance bounding box from the annotation handle alone.
         */
        @JvmStatic
        external fun nativeUpdateAPBBox(annotPtr: Long): Boolean

        /**
         * The content rect getter may return null, and the setter below accepts a null Rect.
         */
        @JvmStatic
        external fun nativeAnnotGetAPContentRect(annotPtr: Long): Rect?

        @JvmStatic
        external fun nativeAnnotSetAPContentRect(
            annotPtr: Long,
            rect: Rect?
        ): Boolean

        /**
         * Takes only a page handle and reports a Boolean.
         */
        @JvmStatic
        external fun nativeGenerateContent(pagePtr: Long): Boolean

        /**
         * Needs the document handle to resolve an annotation destination.
         */
        @JvmStatic
        external fun nativeAnnotGetDest(
            docPtr: Long,
            annotPtr: Long
        ): Long

        /**
         * Passes a font name, whether it is a standard font, and a flag Int together.
         */
        @JvmStatic
        external fun nativeAnnotSetFontInfo(
            annotPtr: Long,
            name: String,
            isStandardFont: Boolean,
            trueTypeFontflag: Int
        ): Boolean

        /**
         * Text size is a Float pair of set and get.
         */
        @JvmStatic
        external fun nativeAnnotSetTextFontSize(
            annotPtr: Long,
            fontSize: Float
        ): Boolean

        /**
         * Returns a bare Float.
         */
        @JvmStatic
        external fun nativeAnnotGetTextFontSize(annotPtr: Long): Float

        /**
         * Text colour is set from three Ints with no alpha, unlike nativeAnnotSetColor, and read
         * back as a Color or null.
         */
        @JvmStatic
        external fun nativeAnnotSetTextColor(
            annotPtr: Long,
            red: Int,
            green: Int,
            blue: Int
        ): Boolean

        /**
         * The getter may return null.
         */
        @JvmStatic
        external fun nativeAnnotGetTextColor(annotPtr: Long): Color?

        @JvmStatic
        external fun nativeAnnotGetInkList(annotPtr: Long): Array<FloatArray?>?

        @JvmStatic
        external fun nativeAnnotSetInkList(
            annotPtr: Long,
            inkList: Array<FloatArray>
        ): Boolean

        /**
         * Kept private, so code outside the companion reaches it only through nativeGetFontInfo
         * below.
         */
        @JvmStatic
        private external fun nativeGetSavedFontInfo(annotPtr: Long): PdfAnnotationFont?

        @JvmStatic
        internal fun nativeGetFontInfo(annotPtr: Long): PdfAnnotationFont? {
            // Forwards unchanged; the result may be null.
            return nativeGetSavedFontInfo(annotPtr)
        }

        //region : BlendModeTypes
        @JvmStatic
        external fun nativeAnnotGetBlendModeType(annotPtr: Long): Int

        /**
         * Blend mode is an Int code with separate get and set pairs for annotation and page-object
         * handles.
         */
        @JvmStatic
        external fun nativePageObjGetBlendModeType(annotPtr: Long): Int

        /**
         * Sets an Int blend mode code on an annotation.
         */
        @JvmStatic
        external fun nativeAnnotSetBlendModeType(
            annotPtr: Long,
            blendModeType: Int
        ): Boolean

        /**
         * Page-object variant of the blend mode setter.
         */
        @JvmStatic
        external fun nativePageObjSetBlendModeType(
            annotPtr: Long,
            blendModeType: Int
        ): Boolean
        //endregion

        @JvmStatic
        external fun nativeGetLastError(): Int

        /**
         * Loads an icon from a page of a document at an index and size and returns a handle.
         */
        @JvmStatic
        external fun nativeLoadIconFromDocument(
            docHandle: Long,
            pageHandle: Long,
            index: Int,
            size: Float
        ): Long

        /**
         * Colours an icon with separate r, g and b Ints plus an Int scale.
         */
        @JvmStatic
        external fun nativeSetIconColor(
            annotHandle: Long,
            scale: Int,
            r: Int,
            g: Int,
            b: Int
        ): Boolean

        /**
         * Line width is a Float pair.
         */
        @JvmStatic
        external fun nativeAnnotSetLineWidth(annotHandle: Long, width: Float): Boolean
        /**
         * The 0f default is applied by Kotlin at the call site; Java callers, and native code,
         * always supply the value.
         */
        @JvmStatic
        external fun nativeAnnotGetLineWidth(annotHandle: Long, defaultWidth: Float = 0f): Float
        /**
         * Sets line leading as a Float.
         */
        @JvmStatic
        external fun nativeAnnotSetLineLeading(annotHandle: Long, lineLeading: Float): Boolean
        /**
         * Sets a font by name String.
         */
        @JvmStatic
        external fun nativeAnnotSetStandardFont(annotHandle: Long, fontName: String): Boolean
        /**
         * Border style is written and read as a String, and the getter may return null.
         */
        @JvmStatic
        external fun nativeAnnotSetBorderStyle(annotHandle: Long, borderStyle: String): Boolean
        /**
         * Returns the border style String, or null.
         */
        @JvmStatic
        external fun nativeAnnotGetBorderStyle(annotHandle: Long): String?

        @JvmStatic
        external fun nativeAnnotSetPopup(annotHandle: Long, popupPtr: Long): Boolean
        /**
         * Returns the popup annotation handle that nativeAnnotSetPopup links and
         * nativeAnnotRemovePopup removes.
         */
        @JvmStatic
        external fun nativeAnnotGetPopup(annotHandle: Long): Long

        /**
         * Removes the popup link.
         */
        @JvmStatic
        external fun nativeAnnotRemovePopup(annotHandle: Long): Boolean

        /**
         * Creates an empty image object in a document and returns its handle.
         */
        @JvmStatic
        external fun nativePageObjectNewImageObj(docPtr: Long): Long

        /**
         * Answers a Boolean for one page-object handle.
         */
        @JvmStatic
        external fun nativePageObjectHasTransparency(pageObjPtr: Long): Boolean

        /**
         * Fonts can come from in-memory bytes or a file path, and both return a handle.
         */
        @JvmStatic
        external fun nativeTextLoadFontFromBytes(bytes: ByteArray): Long

        /**
         * Loads a font from a file path.
         */
        @JvmStatic
        external fun nativeTextLoadFontFromFile(filePath: String): Long

        /**
         * The text is passed as bytes encoded by the caller.
         */
        @JvmStatic
        external fun nativeTextSetText(textPtr: Long, text: ByteArray): Boolean

        /**
         * Unlike most string getters, this one returns a non-null String.
         */
        @JvmStatic
        external fun nativeAppleBookmarkGetBookmarkUUID(bookmarkPtr: Long): String

        /**
         * Bookmarks here go through a manager handle. Get it from the document, read the count,
         * fetch each bookmark by index for its page index and UUID, then release the manager with
         * nativeAppleBookmarkCloseBookmarkManager.
         */
        @JvmStatic
        external fun nativeAppleBookmarkGetBookmark(
            bookmarkManager: Long,
            bookmarkIndex: Int
        ): Long

        /**
         * The count bounds the indices used by nativeAppleBookmarkGetBookmark.
         */
        @JvmStatic
        external fun nativeAppleBookmarkGetBookmarkCount(bookmarkManager: Long): Int

        /**
         * Returns the manager handle for one document.
         */
        @JvmStatic
        external fun nativeAppleBookmarkGetBookmarkManager(docHandle: Long): Long

        /**
         * Returns the page index for a single bookmark handle.
         */
        @JvmStatic
        external fun nativeAppleBookmarkGetBookmarkPageIndex(bookmark: Long): Int

        /**
         * Releases the manager handle.
         */
        @JvmStatic
        external fun nativeAppleBookmarkCloseBookmarkManager(bookmarkManager: Long)

        /**
         * Starts a new path object at the given Point and returns its handle.
         */
        @JvmStatic
        external fun nativePageObjectCreateNewPath(point: Point): Long

        /**
         * Fill and stroke colours are read as Color or null; cap and join are read as Int codes.
         */
        @JvmStatic
        external fun nativePageObjectGetFillColor(objectPtr: Long): Color?

        @JvmStatic
        external fun nativePageObjectGetStrokeColor(objectPtr: Long): Color?

        @JvmStatic
        external fun nativePageObjectGetLineCap(objectPtr: Long): Int

        /**
         * Returns the join as an Int code.
         */
        @JvmStatic
        external fun nativePageObjectGetLineJoin(objectPtr: Long): Int

        /**
         * Applies a six-Double transform and returns nothing, so failure cannot be seen from the
         * call.
         */
        @JvmStatic
        external fun nativePageObjTransform(
            objectPtr: Long,
            a: Double,
            b: Double,
            c: Double,
            d: Double,
            e: Double,
            f: Double
        )

        /**
         * Marked content is read as nativePageObjectCountMarks, then nativePageObjectGetMark by
         * Long index, then the parameter count and keys. Each value is read by key after
         * nativePageObjMarkGetParamValueType picks the typed getter, and every result is written
         * into the caller's MarkObjArgs.
         */
        @JvmStatic
        external fun nativePageObjMarkCountParams(ptr: Long): Int

        /**
         * Writes the mark name into MarkObjArgs.
         */
        @JvmStatic
        external fun nativePageObjMarkGetName(ptr: Long, name: MarkObjArgs): Boolean

        /**
         * Returns an Int type code for one parameter key.
         */
        @JvmStatic
        external fun nativePageObjMarkGetParamValueType(markPtr: Long, key: String): Int

        /**
         * Writes an Int parameter into argsOut.
         */
        @JvmStatic
        external fun nativePageObjMarkGetParamIntValue(
            markPtr: Long,
            key: String,
            argsOut: MarkObjArgs
        ): Boolean

        /**
         * Writes a string parameter into argsOut.
         */
        @JvmStatic
        external fun nativePageObjMarkGetParamStringValue(
            markPtr: Long,
            key: String,
            argsOut: MarkObjArgs
        ): Boolean

        /**
         * Writes a blob parameter into argsOut.
         */
        @JvmStatic
        external fun nativePageObjMarkGetParamBlobValue(
            markPtr: Long,
            key: String,
            argsOut: MarkObjArgs
        ): Boolean

        /**
         * The index is a Long, although the count comes back as an Int.
         */
        @JvmStatic
        external fun nativePageObjectGetMark(pageObject: Long, index: Long): Long

        /**
         * Counts marks on a page object.
         */
        @JvmStatic
        external fun nativePageObjectCountMarks(ptr: Long): Int

        /**
         * Writes the key at a Long index into keyOut.
         */
        @JvmStatic
        external fun nativePageObjMarkGetParamKey(ptr: Long, index: Long, keyOut: MarkObjArgs) : Boolean

        /**
         * The bounds may come back null.
         */
        @JvmStatic
        external fun nativePageObjectGetBounds(
            pageObjectPtr: Long
        ): Rect?

        @JvmStatic
        external fun nativePageObjSetFillColor(
            ptr: Long,
            r: Int,
            g: Int,
            b: Int,
            a: Int
        ): Boolean

        /**
         * Takes six separate Floats; nativePathSetMatrix below takes a Matrix object instead.
         */
        @JvmStatic
        external fun nativePageObjSetMatrix(
            ptr: Long,
            a: Float,
            b: Float,
            c: Float,
            d: Float,
            e: Float,
            f: Float
        ): Boolean

        /**
         * Sets a path transform from a Matrix.
         */
        @JvmStatic
        external fun nativePathSetMatrix(
            ptr: Long,
            matrix: Matrix
        ): Boolean

        /**
         * Returns the path transform, or null.
         */
        @JvmStatic
        external fun nativePathGetMatrix(
            ptr: Long,          // cptr
        ): Matrix?

        @JvmStatic
        external fun nativePathMoveTo(
            ptr: Long,
            x: Float,
            y: Float
        ): Boolean

        /**
         * Path building continues from nativePageObjectCreateNewPath with line, cubic and
         * quadratic segments, each a Boolean call on the same handle, and nativePathClose closes
         * the current figure.
         */
        @JvmStatic
        external fun nativePathLineTo(
            ptr: Long,
            x: Float,
            y: Float
        ): Boolean

        /**
         * The cubic takes two control points and an end point.
         */
        @JvmStatic
        external fun nativePathBezierTo(
            ptr: Long,
            x1: Float,
            y1: Float,
            x2: Float,
            y2: Float,
            x3: Float,
            y3: Float
        ): Boolean

        /**
         * The quadratic takes one control point and an end point.
         */
        @JvmStatic
        external fun nativePathQuadBezierTo(
            ptr: Long,
            x1: Float,
            y1: Float,
            x2: Float,
            y2: Float
        ): Boolean


        /**
         * Closes the current figure.
         */
        @JvmStatic
        external fun nativePathClose(
            ptr: Long
        ): Boolean

        /**
         * The fill mode Int read here is the one nativePathSetDrawMode writes together with the
         * stroke Boolean.
         */
        @JvmStatic
        external fun nativePathGetFillMode(
            ptr: Long
        ): Int

        /**
         * Sets fill mode and stroke in one call.
         */
        @JvmStatic
        external fun nativePathSetDrawMode(
            ptr: Long,
            fillMode: Int,
            strokeVal: Boolean
        ): Boolean

        /**
         * Reads back the stroke Boolean.
         */
        @JvmStatic
        external fun nativePathGetStroke(
            ptr: Long
        ): Boolean

        /**
         * Segments are read by index up to this count. Each returned segment handle then gives its
         * type, close flag and point.
         */
        @JvmStatic
        external fun nativePathGetSegmentsCount(
            ptr: Long,        // CPTR
        ): Int

        /**
         * Returns a segment handle by Int index.
         */
        @JvmStatic
        external fun nativePathGetPathSegment(
            ptr: Long,        // CPTR
            index: Int
        ): Long

        /**
         * Returns the segment type as an Int.
         */
        @JvmStatic
        external fun nativePathSegmentGetType(
            ptr: Long
        ): Int

        /**
         * Reports whether a segment closes its figure.
         */
        @JvmStatic
        external fun nativePathSegmentGetClose(
            ptr: Long
        ): Boolean

        /**
         * Returns the segment point, or null.
         */
        @JvmStatic
        external fun nativePathSegmentGetPoint(
            ptr: Long
        ): Point?

        @JvmStatic
        external fun nativeAnnotSetLineCap(
            annotPtr: Long, lineCap: Int
        ): Boolean

        /**
         * Releases a handle from nativeTextPageLoad.
         */
        @JvmStatic
        external fun nativeCloseTextPage(textPagePtr: Long)

        /**
         * Needs a text page handle as well as the text object to return its text.
         */
        @JvmStatic
        external fun nativeTextObjGetText(textObjPtr: Long, textPagePtr: Long): String?

        @JvmStatic
        external fun nativeTextObjGetFontName(
            textObjPtr: Long
        ): String?

        @JvmStatic
        external fun nativeTextObjGetTextRenderMode(
            textObjPtr: Long
        ): Int

        /**
         * The render mode is the same Int code as nativeTextObjGetTextRenderMode returns.
         */
        @JvmStatic
        external fun nativeTextObjSetTextRenderMode(
            textObjPtr: Long,
            textRenderMode: Int
        ): Boolean

        /**
         * Per-character queries index into the text page whose length nativeTextPageCountChars
         * reports.
         */
        @JvmStatic
        external fun nativeTextPageGetFontWeight(
            textPage: Long,
            charIndex: Int
        ): Int

        /**
         * Returns the angle as a Float.
         */
        @JvmStatic
        external fun nativeTextPageGetCharAngle(
            textPage: Long,
            charIndex: Int
        ): Float

        /**
         * Returns the render mode as an Int.
         */
        @JvmStatic
        external fun nativeTextPageGetTextRenderMode(
            textPage: Long,
            charIndex: Int
        ): Int

        /**
         * Returns the character code as a Long.
         */
        @JvmStatic
        external fun nativeTextPageGetUnicode(
            textPage: Long,
            charIndex: Int
        ): Long

        /**
         * The return type is a non-null Matrix.
         */
        @JvmStatic
        external fun nativeTextObjGetMatrix(textObjPtr: Long): Matrix

        /**
         * Writes into the caller's Color and returns a Boolean; the stroke variant works the same
         * way.
         */
        @JvmStatic
        external fun nativeTextPageGetFillColor(textPage: Long, charIndex: Int, color: Color): Boolean

        /**
         * Writes into the caller's Color.
         */
        @JvmStatic
        external fun nativeTextPageGetStrokeColor(textPage: Long, charIndex: Int, color: Color): Boolean

        /**
         * Returns the text inside a Double rectangle, or null.
         */
        @JvmStatic
        external fun nativeTextPageGetBoundedText(textPage: Long, left: Double, top: Double, right: Double, bottom: Double): String?

        @JvmStatic
        external fun nativeTextPageCountChars(textPage: Long): Int

        /**
         * Writes the origin into a PointD and returns a Boolean.
         */
        @JvmStatic
        external fun nativeTextPageGetCharOrigin(textPage: Long, charIndex: Int, outCharOrigin: PointD): Boolean

        /**
         * Writes into a RectD, not a Rect.
         */
        @JvmStatic
        external fun nativeTextPageGetRect(textPage: Long, rectIndex: Int, outRect: RectD): Boolean

        /**
         * Writes the character box into a Double-precision RectD; nativeTextPageGetLooseCharBox
         * uses a Rect.
         */
        @JvmStatic
        external fun nativeTextPageGetCharBox(textPage: Long, charIndex: Int, outCharBox: RectD): Boolean
    }
}
