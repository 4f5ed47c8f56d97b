/*
 * Implements the PdfLibrary natives it covers on top of PDFBox objects kept in the Handles
 * registry. Each call resolves its long arguments with Handles.of and ends with 0, false, -1 or
 * null when that lookup gives nothing. New objects come back from Handles.put, while outline
 * items, actions and destinations come from Handles.stable, keyed by their COS dictionary. Open
 * and page-load failures go through fail, which stores the code that nativeGetLastError reads
 * back, and open resets it to 0 on success. Page objects added to a page wait in its pending list
 * until nativeGenerateContent appends them to the page content through ContentWriter and clears
 * the page state's parsed field. Rendering and every point or rectangle conversion use
 * pageToDevice, which joins pageToDisplay (crop box and page rotation) with deviceTransform
 * (scaling into the drawn size plus extra quarter turns).
 */
package nativelib

import android.graphics.Bitmap
import com.belvirix.androidpdfium.PdfAnnotation
import com.belvirix.androidpdfium.PdfPage
import com.belvirix.androidpdfium.PdfPageObject
import com.belvirix.androidpdfium.util.Color
import com.belvirix.androidpdfium.util.FLXPDFRect
import com.belvirix.androidpdfium.util.PDFFontStyle
import com.belvirix.androidpdfium.util.PDFObjectItem
import com.belvirix.androidpdfium.util.PDFWordText
import com.belvirix.androidpdfium.util.Matrix
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.QuadPoints
import com.belvirix.androidpdfium.util.Rect
import com.belvirix.androidpdfium.util.RectD
import com.belvirix.androidpdfium.util.Size
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSBase
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSFloat
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSNumber
import org.apache.pdfbox.cos.COSString
import org.apache.pdfbox.multipdf.LayerUtility
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.interactive.action.PDAction
import org.apache.pdfbox.pdmodel.interactive.action.PDActionFactory
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Point2D
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException

/**
 * Stand-in for the maker's JNI library `native-lib` (a pdfium wrapper), which can't be had.
 *
 * Under Robolectric, the natives of `PdfLibrary`'s companion come here (registered for every run
 * in src/test/resources/robolectric.properties, with `com.belvirix.androidpdfium` instrumented;
 * System.loadLibrary is a no-op there). Apache PDFBox does the PDF work. Documents, pages, text
 * pages, searches, annotations, page objects, bookmarks, actions and destinations stay behind the
 * long handles the library passes around (see [Handles]).
 *
 * Only the natives the app's jobs reach are written here (open, render, sizes, passwords, text and
 * search, outline, page add/remove/move/rotate/import, annotations, flatten, save). The rest keep
 * Robolectric's default for a native without a shadow: 0, false or null.
 *
 * Coordinates follow pdfium: page space is PDF user space (y up); rectangles are (left, top,
 * right, bottom) with top above bottom; device space starts at the top left of the drawn page.
 */
@Implements(className = "com.belvirix.androidpdfium.PdfLibrary\$Companion", isInAndroidSdk = false)
class ShadowPdfLibrary {

    // region Library and documents

    @Implementation
    fun nativeInit(charset: Int) {
        Handles.lastError = 0
    }

    @Implementation
    fun nativeDestroy() {
    }

    @Implementation
    fun nativeGetLastError(): Int = Handles.lastError

    @Implementation
    fun nativeLoadDocument(path: String, password: String): Long {
        val file = File(path)
        if (!file.canRead()) return fail(ERR_FILE)
        // Read whole: PDFBox keeps no file open, so the app may replace the file while it is open.
        val bytes = file.readBytes()
        return open(password, bytes) { Loader.loadPDF(bytes, password) }
    }

    @Implementation
    fun nativeLoadMemoryDocument(data: ByteArray): Long = open { Loader.loadPDF(data) }

    @Implementation
    fun nativeCreateNewDocument(): Long = Handles.put(Doc(PDDocument()))

    @Implementation
    fun nativeCloseDocument(docPtr: Long) {
        val doc = Handles.of<Doc>(docPtr) ?: return
        Handles.remove(docPtr)
        // A document whose pages went into another one still backs those pages.
        if (!doc.lent) doc.pd.close()
    }

    @Implementation
    fun nativeGetPageCount(docPtr: Long): Int = Handles.of<Doc>(docPtr)?.pd?.numberOfPages ?: 0

    @Implementation
    fun nativeSaveAsCopy(docPtr: Long, path: String, version: Long): Boolean {
        val doc = Handles.of<Doc>(docPtr) ?: return false
        return try {
            // Flag 3 (remove security) saves without encryption. Otherwise an encrypted file stays
            // encrypted under the password it was opened with; its owner password is not known
            // here, so a random one keeps the opener's permissions as they were.
            if (version == 3L) doc.pd.isAllSecurityToBeRemoved = true
            else if (doc.pd.isEncrypted) {
                val policy = StandardProtectionPolicy(java.util.UUID.randomUUID().toString(), doc.password, doc.pd.currentAccessPermission)
                policy.encryptionKeyLength = doc.pd.encryption.length
                doc.pd.protect(policy)
            }
            doc.pd.save(File(path))
            true
        } catch (e: IOException) {
            false
        } catch (e: IllegalStateException) {
            false
        }
    }

    // endregion

    // region Pages

    @Implementation
    fun nativeLoadPage(docPtr: Long, pageIndex: Int): Long {
        val doc = Handles.of<Doc>(docPtr) ?: return 0
        if (pageIndex < 0 || pageIndex >= doc.pd.numberOfPages) return fail(ERR_PAGE)
        return Handles.put(Page(doc, doc.pd.getPage(pageIndex)))
    }

    @Implementation
    fun nativeClosePage(pagePtr: Long) {
        Handles.remove(pagePtr)
    }

    @Implementation
    fun nativePageNew(docPtr: Long, pageIndex: Int, width: Float, height: Float): Long {
        val doc = Handles.of<Doc>(docPtr) ?: return 0
        val page = PDPage(PDRectangle(width, height))
        insertPage(doc.pd, page, pageIndex)
        return Handles.put(Page(doc, page))
    }

    @Implementation
    fun nativePageDelete(docPtr: Long, pageIndices: IntArray) {
        val doc = Handles.of<Doc>(docPtr) ?: return
        // Highest first, so earlier removals don't shift later indices.
        pageIndices.sortedDescending().filter { it in 0 until doc.pd.numberOfPages }.forEach { doc.pd.pages.remove(it) }
    }

    @Implementation
    fun nativePageMove(docPtr: Long, fromIndex: Int, toIndex: Int): Boolean {
        val doc = Handles.of<Doc>(docPtr) ?: return false
        val count = doc.pd.numberOfPages
        if (fromIndex !in 0 until count || toIndex !in 0 until count) return false
        if (fromIndex == toIndex) return true
        val page = doc.pd.getPage(fromIndex)
        doc.pd.pages.remove(fromIndex)
        insertPage(doc.pd, page, toIndex)
        return true
    }

    @Implementation
    fun nativeImportPages(destDocPtr: Long, srcDocPtr: Long, pageRange: String, index: Int): Boolean {
        val dest = Handles.of<Doc>(destDocPtr) ?: return false
        val src = Handles.of<Doc>(srcDocPtr) ?: return false
        val indices = parseRange(pageRange, src.pd.numberOfPages) ?: return false
        val source = src.pageSource
        var at = index
        for (i in indices) {
            val from = source.getPage(i)
            // A copy of the page dictionary, with inherited attributes made explicit; the content
            // and resources stay shared with the source document.
            val dict = COSDictionary()
            for ((key, value) in from.cosObject.entrySet()) {
                if (key != COSName.PARENT) dict.setItem(key, value)
            }
            val page = PDPage(dict)
            page.mediaBox = from.mediaBox
            page.cropBox = from.cropBox
            page.rotation = from.rotation
            page.resources = from.resources
            insertPage(dest.pd, page, at++)
        }
        src.lent = true
        return true
    }

    @Implementation
    fun nativeGetPageSize(pagePtr: Long, pageIndex: Int, outMetrics: Size): Boolean {
        // Called with the document handle and an index.
        val doc = Handles.of<Doc>(pagePtr) ?: return false
        if (pageIndex !in 0 until doc.pd.numberOfPages) return false
        val (w, h) = displaySize(doc.pd.getPage(pageIndex))
        outMetrics.width = w.toFloat()
        outMetrics.height = h.toFloat()
        return true
    }

    @Implementation
    fun nativeGetPageWidthF(pagePtr: Long): Float = Handles.of<Page>(pagePtr)?.let { displaySize(it.pd).first.toFloat() } ?: 0f

    @Implementation
    fun nativeGetPageHeightF(pagePtr: Long): Float = Handles.of<Page>(pagePtr)?.let { displaySize(it.pd).second.toFloat() } ?: 0f

    @Implementation
    fun nativeGetPageBounds(pagePtr: Long): Rect? = Handles.of<Page>(pagePtr)?.let { toRect(it.pd.cropBox) }

    @Implementation
    fun nativeGetPageMediaBox(pagePtr: Long): Rect? = Handles.of<Page>(pagePtr)?.let { toRect(it.pd.mediaBox) }

    @Implementation
    fun nativeGetPageCropBox(pagePtr: Long): Rect? = Handles.of<Page>(pagePtr)?.let { toRect(it.pd.cropBox) }

    @Implementation
    fun nativeGetPageRotation(pagePtr: Long): Int = Handles.of<Page>(pagePtr)?.let { quarter(it.pd) } ?: 0

    @Implementation
    fun nativeSetPageRotation(pagePtr: Long, rotation: Int) {
        Handles.of<Page>(pagePtr)?.pd?.rotation = ((rotation % 4 + 4) % 4) * 90
    }

    @Implementation
    fun nativePageFlatten(pagePtr: Long, option: Int): Boolean {
        val page = Handles.of<Page>(pagePtr) ?: return false
        val doc = page.doc.pd
        val res = page.pd.resources ?: PDResources().also { page.pd.resources = it }
        val sb = StringBuilder()
        val kept = mutableListOf<PDAnnotation>()
        for (annot in page.pd.annotations) {
            // Flag 1 flattens what prints, otherwise what shows; links and popups stay.
            val shows = if (option == 1) annot.isPrinted else !annot.isHidden && !annot.isNoView
            val ap = annot.normalAppearanceStream
            val subtype = annot.subtype
            if (subtype == "Link" || subtype == "Popup" || subtype == "Widget") {
                kept.add(annot); continue
            }
            if (ap == null || !shows || annot.rectangle == null) continue
            val t = formToRect(ap, annot.rectangle) ?: continue
            val name = res.add(ap as PDFormXObject)
            sb.append(String.format(java.util.Locale.ROOT, "q %f %f %f %f %f %f cm /%s Do Q\n",
                t.scaleX, t.shearY, t.shearX, t.scaleY, t.translateX, t.translateY, name.name))
        }
        if (sb.isNotEmpty()) {
            ContentWriter.appendToPage(doc, page.pd, sb.toString().toByteArray(Charsets.ISO_8859_1))
            page.doc.state(page.pd).parsed = null
        }
        page.pd.annotations = kept
        return true
    }

    @Implementation
    fun nativePageInsertObject(pagePtr: Long, objectPtr: Long) {
        val page = Handles.of<Page>(pagePtr) ?: return
        val obj = Handles.of<PageObj>(objectPtr) ?: return
        page.doc.state(page.pd).pending.add(obj)
    }

    @Implementation
    fun nativePageRemoveObject(pagePtr: Long, objectPtr: PdfPageObject): Boolean {
        val page = Handles.of<Page>(pagePtr) ?: return false
        val obj = Handles.of<PageObj>(objectPtr.pointer) ?: return false
        val state = page.doc.state(page.pd)
        // Only objects not yet written into the page content can be taken out again.
        return state.pending.remove(obj)
    }

    @Implementation
    fun nativePageCountObjects(pagePtr: Long): Int =
        Handles.of<Page>(pagePtr)?.let { it.doc.objects(it.pd).size } ?: 0

    @Implementation
    fun nativePageGetObject(pagePtr: Long, index: Int): Long {
        val page = Handles.of<Page>(pagePtr) ?: return 0
        val obj = page.doc.objects(page.pd).getOrNull(index) ?: return 0
        return Handles.put(obj)
    }

    /** Called as (page, object index): a handle to the object, for nativeGetObjectForBound. */
    @Implementation
    fun nativeGetObjectPosition(docPtr: Long, index: Int): Long = nativePageGetObject(docPtr, index)

    /**
     * Called as (page, object handle, device width, device height, out): fills the object's type,
     * position and box on a page drawn at the device size, and its path segment count.
     */
    @Implementation
    fun nativeGetObjectForBound(docPtr: Long, pagePtr: Long, x: Int, y: Int, item: PDFObjectItem): Boolean {
        val page = Handles.of<Page>(docPtr) ?: return false
        val obj = Handles.of<PageObj>(pagePtr) ?: return false
        val b = obj.bounds() ?: return false
        val toDevice = pageToDevice(page.pd, 0, 0, x, y, 0)
        val p1 = toDevice.transform(Point2D.Double(b[0], b[1]), null)
        val p2 = toDevice.transform(Point2D.Double(b[2], b[3]), null)
        item.type = obj.type
        item.bound_x = minOf(p1.x, p2.x).toFloat()
        item.bound_y = minOf(p1.y, p2.y).toFloat()
        item.bound_width = Math.abs(p2.x - p1.x).toFloat()
        item.bound_height = Math.abs(p2.y - p1.y).toFloat()
        item.posx = item.bound_x
        item.posy = item.bound_y
        item.pathCount = (obj as? PathObj)?.segs?.size ?: 0
        item.fontSize = (obj as? TextObj)?.fontSize ?: 0f
        item.textLength = (obj as? TextObj)?.text?.length ?: 0
        return true
    }

    @Implementation
    fun nativeGenerateContent(pagePtr: Long): Boolean {
        val page = Handles.of<Page>(pagePtr) ?: return false
        val state = page.doc.state(page.pd)
        if (state.pending.isEmpty()) return true
        val res = page.pd.resources ?: PDResources().also { page.pd.resources = it }
        ContentWriter.appendToPage(page.doc.pd, page.pd, ContentWriter.write(state.pending, res))
        state.pending.clear()
        state.parsed = null
        return true
    }

    @Implementation
    fun nativeXObjectFromPage(docPtr: Long, pagePtr: Long, index: Int): Long {
        // The second handle is the source document.
        val dest = Handles.of<Doc>(docPtr) ?: return 0
        val src = Handles.of<Doc>(pagePtr) ?: return 0
        if (index !in 0 until src.pd.numberOfPages) return 0
        return Handles.put(XObj(LayerUtility(dest.pd).importPageAsForm(src.pageSource, index)))
    }

    @Implementation
    fun nativeFormFromXObject(xobjectPtr: Long): Long {
        val x = Handles.of<XObj>(xobjectPtr) ?: return 0
        return Handles.put(FormObj(x.form))
    }

    @Implementation
    fun nativeCloseXObject(xobjectPtr: Long) {
        Handles.remove(xobjectPtr)
    }

    @Implementation
    fun nativeLoadFormFromDocument(docPtr: Long, pagePtr: Long, index: Int): Long {
        val xobj = nativeXObjectFromPage(docPtr, pagePtr, index)
        return if (xobj == 0L) 0 else nativeFormFromXObject(xobj).also { nativeCloseXObject(xobj) }
    }

    // endregion

    // region Page key-values (page dictionary)

    @Implementation
    fun nativePageGetStringValue(pagePtr: Long, key: String): String? = Handles.of<Page>(pagePtr)?.pd?.cosObject?.let { getString(it, key) }

    @Implementation
    fun nativePageSetStringValue(pagePtr: Long, key: String, value: ByteArray): Boolean =
        Handles.of<Page>(pagePtr)?.pd?.cosObject?.let { it.setString(key, utf16(value)); true } ?: false

    @Implementation
    fun nativePageGetIntValue(pagePtr: Long, key: String): Int = Handles.of<Page>(pagePtr)?.pd?.cosObject?.getInt(key, 0) ?: 0

    @Implementation
    fun nativePageSetIntValue(pagePtr: Long, key: String, value: Int): Boolean =
        Handles.of<Page>(pagePtr)?.pd?.cosObject?.let { it.setInt(key, value); true } ?: false

    @Implementation
    fun nativePageGetNumberValue(pagePtr: Long, key: String): Float = Handles.of<Page>(pagePtr)?.pd?.cosObject?.getFloat(key, 0f) ?: 0f

    @Implementation
    fun nativePageSetNumberValue(pagePtr: Long, key: String, value: Float): Boolean =
        Handles.of<Page>(pagePtr)?.pd?.cosObject?.let { it.setFloat(key, value); true } ?: false

    @Implementation
    fun nativePageGetBoolValue(pagePtr: Long, key: String): Boolean = Handles.of<Page>(pagePtr)?.pd?.cosObject?.getBoolean(key, false) ?: false

    @Implementation
    fun nativePageSetBoolValue(pagePtr: Long, key: String, value: Boolean): Boolean =
        Handles.of<Page>(pagePtr)?.pd?.cosObject?.let { it.setBoolean(key, value); true } ?: false

    // endregion

    // region Document key-values (document catalog)

    @Implementation
    fun nativeDocGetStringValue(docPtr: Long, key: String): String? = Handles.of<Doc>(docPtr)?.pd?.documentCatalog?.cosObject?.let { getString(it, key) }

    @Implementation
    fun nativeDocSetStringValue(docPtr: Long, key: String, value: ByteArray): Boolean =
        Handles.of<Doc>(docPtr)?.pd?.documentCatalog?.cosObject?.let { it.setString(key, utf16(value)); true } ?: false

    @Implementation
    fun nativeDocGetIntValue(docPtr: Long, key: String): Int = Handles.of<Doc>(docPtr)?.pd?.documentCatalog?.cosObject?.getInt(key, 0) ?: 0

    @Implementation
    fun nativeDocSetIntValue(docPtr: Long, key: String, value: Int): Boolean =
        Handles.of<Doc>(docPtr)?.pd?.documentCatalog?.cosObject?.let { it.setInt(key, value); true } ?: false

    @Implementation
    fun nativeDocGetNumberValue(docPtr: Long, key: String): Float = Handles.of<Doc>(docPtr)?.pd?.documentCatalog?.cosObject?.getFloat(key, 0f) ?: 0f

    @Implementation
    fun nativeDocSetNumberValue(docPtr: Long, key: String, value: Float): Boolean =
        Handles.of<Doc>(docPtr)?.pd?.documentCatalog?.cosObject?.let { it.setFloat(key, value); true } ?: false

    // endregion

    // region Rendering and coordinates

    @Implementation
    fun nativeRenderPageBitmap(
        pagePtr: Long, bitmap: Bitmap, startX: Int, startY: Int, drawSizeHor: Int, drawSizeVer: Int,
        rotate: Int, renderAnnotations: Int, renderLCD: Int
    ): Boolean {
        val page = Handles.of<Page>(pagePtr) ?: return false
        val t = deviceTransform(page.pd, startX, startY, drawSizeHor, drawSizeVer, rotate)
        val area = java.awt.Rectangle(startX, startY, drawSizeHor, drawSizeVer)
        return render(page, bitmap, t, area, renderAnnotations, renderLCD)
    }

    @Implementation
    fun nativeRenderPageBitmapWithMatrix(
        pagePtr: Long, bitmap: Bitmap, matrix: Matrix, clipRect: Rect, renderAnnotations: Int, renderLCD: Int
    ): Boolean {
        val page = Handles.of<Page>(pagePtr) ?: return false
        val t = AffineTransform(
            matrix.a.toDouble(), matrix.b.toDouble(), matrix.c.toDouble(), matrix.d.toDouble(), matrix.e.toDouble(), matrix.f.toDouble()
        )
        val area = java.awt.Rectangle(
            clipRect.left.toInt(), clipRect.top.toInt(), (clipRect.right - clipRect.left).toInt(), (clipRect.bottom - clipRect.top).toInt()
        )
        return render(page, bitmap, t, area, renderAnnotations, renderLCD)
    }

    @Implementation
    fun nativePageToDevice(pagePtr: Long, startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int, pageX: Double, pageY: Double): Point? {
        val page = Handles.of<Page>(pagePtr) ?: return null
        val p = pageToDevice(page.pd, startX, startY, sizeX, sizeY, rotate).transform(Point2D.Double(pageX, pageY), null)
        return Point(p.x.toFloat(), p.y.toFloat())
    }

    @Implementation
    fun nativeDeviceToPage(pagePtr: Long, startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int, deviceX: Double, deviceY: Double): Point? {
        val page = Handles.of<Page>(pagePtr) ?: return null
        val t = pageToDevice(page.pd, startX, startY, sizeX, sizeY, rotate)
        val p = try { t.inverseTransform(Point2D.Double(deviceX, deviceY), null) } catch (e: Exception) { return null }
        return Point(p.x.toFloat(), p.y.toFloat())
    }

    @Implementation
    fun nativePageRectToDevice(
        pagePtr: Long, startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int,
        left: Double, top: Double, right: Double, bottom: Double
    ): Rect? {
        val a = nativePageToDevice(pagePtr, startX, startY, sizeX, sizeY, rotate, left, top) ?: return null
        val b = nativePageToDevice(pagePtr, startX, startY, sizeX, sizeY, rotate, right, bottom) ?: return null
        // Device rectangles have top above bottom on screen, i.e. top < bottom.
        return Rect(minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y))
    }

    @Implementation
    fun nativeDeviceRectToPage(
        pagePtr: Long, startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int,
        left: Double, top: Double, right: Double, bottom: Double
    ): Rect? {
        val a = nativeDeviceToPage(pagePtr, startX, startY, sizeX, sizeY, rotate, left, top) ?: return null
        val b = nativeDeviceToPage(pagePtr, startX, startY, sizeX, sizeY, rotate, right, bottom) ?: return null
        return Rect(minOf(a.x, b.x), maxOf(a.y, b.y), maxOf(a.x, b.x), minOf(a.y, b.y))
    }

    // endregion

    // region Text pages and search

    @Implementation
    fun nativeTextPageLoad(pagePtr: Long): Long {
        val page = Handles.of<Page>(pagePtr) ?: return 0
        return try { Handles.put(loadText(page)) } catch (e: IOException) { 0 }
    }

    @Implementation
    fun nativeCloseTextPage(textPagePtr: Long) {
        Handles.remove(textPagePtr)
    }

    @Implementation
    fun nativeTextPageCountChars(textPage: Long): Int = Handles.of<TextPage>(textPage)?.chars?.size ?: -1

    @Implementation
    fun nativeTextPageGetText(textPage: Long, start: Int, count: Int): String? {
        val tp = Handles.of<TextPage>(textPage) ?: return null
        val from = start.coerceIn(0, tp.text.length)
        return tp.text.substring(from, (from + maxOf(0, count)).coerceAtMost(tp.text.length))
    }

    @Implementation
    fun nativePageGetAllText(pagePtr: Long): String? {
        val page = Handles.of<Page>(pagePtr) ?: return null
        return try { loadText(page).text } catch (e: IOException) { null }
    }

    @Implementation
    fun nativeTextPageCountRects(textPage: Long, start: Int, count: Int): Int = Handles.of<TextPage>(textPage)?.countRects(start, count) ?: 0

    @Implementation
    fun nativeTextCountRects(textPage: Long, startCharIndex: Int, charCount: Int): Int = nativeTextPageCountRects(textPage, startCharIndex, charCount)

    @Implementation
    fun nativeTextGetRect(textPage: Long, rectIndex: Int): Rect? {
        val r = Handles.of<TextPage>(textPage)?.rects?.getOrNull(rectIndex) ?: return null
        return Rect(r[0].toFloat(), r[1].toFloat(), r[2].toFloat(), r[3].toFloat())
    }

    @Implementation
    fun nativeTextPageGetRect(textPage: Long, rectIndex: Int, outRect: RectD): Boolean {
        val r = Handles.of<TextPage>(textPage)?.rects?.getOrNull(rectIndex) ?: return false
        outRect.left = r[0]; outRect.top = r[1]; outRect.right = r[2]; outRect.bottom = r[3]
        return true
    }

    @Implementation
    fun nativeTextFindStart(textPage: Long, findWhat: ByteArray, flags: Long, startIndex: Int): Long {
        val tp = Handles.of<TextPage>(textPage) ?: return 0
        // pdfium's FPDF_MATCHCASE = 1, FPDF_MATCHWHOLEWORD = 2.
        return Handles.put(Search(tp, utf16(findWhat), flags and 1L != 0L, flags and 2L != 0L, maxOf(0, startIndex)))
    }

    @Implementation
    fun nativeTextFindNext(searchHandle: Long): Boolean = Handles.of<Search>(searchHandle)?.next() ?: false

    @Implementation
    fun nativeTextFindPrev(searchHandle: Long): Boolean = Handles.of<Search>(searchHandle)?.prev() ?: false

    @Implementation
    fun nativeTextGetSchResultIndex(searchHandle: Long): Int = Handles.of<Search>(searchHandle)?.index ?: -1

    @Implementation
    fun nativeTextGetSchCount(searchHandle: Long): Int = Handles.of<Search>(searchHandle)?.let { if (it.index < 0) 0 else it.term.length } ?: 0

    @Implementation
    fun nativeTextFindClose(searchHandle: Long) {
        Handles.remove(searchHandle)
    }

    @Implementation
    fun nativeTextPageGetFillColor(textPage: Long, charIndex: Int, color: Color): Boolean {
        // Text colours are not tracked by the text extraction; report the common black fill.
        if (Handles.of<TextPage>(textPage)?.chars?.getOrNull(charIndex) == null) return false
        color.r = 0; color.g = 0; color.b = 0; color.a = 255
        return true
    }

    @Implementation
    fun nativeTextPageGetStrokeColor(textPage: Long, charIndex: Int, color: Color): Boolean =
        nativeTextPageGetFillColor(textPage, charIndex, color)

    @Implementation
    fun nativeGetLineCount(textPage: Long): Int = Handles.of<TextPage>(textPage)?.lines?.size ?: 0

    @Implementation
    fun nativeGetWordCountInLine(textPage: Long, lineIndex: Int): Int =
        Handles.of<TextPage>(textPage)?.lines?.getOrNull(lineIndex)?.size ?: 0

    /**
     * Called as (page, text page, line, word, device width, device height, out): fills the word
     * with its box and pen position on a page drawn at the device size, its text and font.
     */
    @Implementation
    fun nativeGetLineWord(
        textPage: Long, bbox: Long, lineIndex: Int, x0: Int, y0: Int, isEndOfLineExclusion: Int, outWord: PDFWordText
    ): Boolean {
        val page = Handles.of<Page>(textPage) ?: return false
        val tp = Handles.of<TextPage>(bbox) ?: return false
        val line = tp.lines.getOrNull(lineIndex) ?: return false
        val word = line.getOrNull(x0) ?: return false
        val toDevice = pageToDevice(page.pd, 0, 0, y0, isEndOfLineExclusion, 0)
        val isSpace = tp.chars[word.first].ch == ' '
        // A space has no box of its own: it spans the gap between its neighbours.
        val boxes = if (isSpace) {
            val prev = tp.chars.getOrNull(word.first - 1)?.takeIf { it.hasBox }
            val next = tp.chars.getOrNull(word.first + 1)?.takeIf { it.hasBox }
            val ref = prev ?: next ?: return false
            listOf(doubleArrayOf(prev?.right ?: ref.left, ref.bottom, next?.left ?: ref.right, ref.top))
        } else word.map { tp.chars[it] }.filter { it.hasBox }.map { doubleArrayOf(it.left, it.bottom, it.right, it.top) }
        if (boxes.isEmpty()) return false
        val pts = boxes.flatMap { listOf(Point2D.Double(it[0], it[1]), Point2D.Double(it[2], it[3])) }.map { toDevice.transform(it, null) }
        val left = pts.minOf { it.x }; val top = pts.minOf { it.y }
        outWord.bounds = FLXPDFRect(false, left.toFloat(), top.toFloat(), (pts.maxOf { it.x } - left).toFloat(), (pts.maxOf { it.y } - top).toFloat())
        val pen = toDevice.transform(Point2D.Double(boxes[0][0], boxes[0][1]), null)
        outWord.posx = pen.x.toFloat()
        outWord.posy = pen.y.toFloat()
        val text = word.map { tp.chars[it].ch }.joinToString("")
        outWord.space = isSpace
        outWord.textLength = text.length
        outWord.unicodesPtr = text
        // The last word of a line ending in a hyphen joins the first word of the next line.
        outWord.linkedWordBetweenLine = !isSpace && x0 == line.size - 1 && lineIndex < tp.lines.size - 1 && text.endsWith("-")
        val first = tp.chars[word.first]
        val font = first.font
        val name = font?.name?.toByteArray(Charsets.UTF_8)
        val descriptor = font?.fontDescriptor
        val bold = descriptor != null && (descriptor.isForceBold || descriptor.fontWeight >= 700f)
        val italic = descriptor != null && descriptor.isItalic
        outWord.baseFontName = name
        outWord.fontFaceName = descriptor?.fontFamily?.toByteArray(Charsets.UTF_8) ?: name
        outWord.fontStyle = PDFFontStyle(
            1, name, outWord.fontFaceName, 0, 0xFF000000L, 0, 0xFF000000L, 0,
            first.fontSize.toInt(), if (bold) 1 else 0, if (italic) 1 else 0, 0
        )
        return true
    }

    // endregion

    // region Outline (bookmarks), actions and destinations

    @Implementation
    fun nativeBookmarkGetFirstChild(docPtr: Long, bookmarkPtr: Long): Long {
        val doc = Handles.of<Doc>(docPtr) ?: return 0
        val parent: PDOutlineNode = if (bookmarkPtr == 0L) doc.pd.documentCatalog.documentOutline ?: return 0
        else Handles.of<PDOutlineItem>(bookmarkPtr) ?: return 0
        return parent.firstChild?.let { item(it) } ?: 0
    }

    @Implementation
    fun nativeBookmarkGetNextSibling(docPtr: Long, bookmarkPtr: Long): Long =
        Handles.of<PDOutlineItem>(bookmarkPtr)?.nextSibling?.let { item(it) } ?: 0

    @Implementation
    fun nativeBookmarkGetTitle(bookmarkPtr: Long): String? = Handles.of<PDOutlineItem>(bookmarkPtr)?.title

    @Implementation
    fun nativeBookmarkSetTitle(bookmarkPtr: Long, title: ByteArray): Long {
        val item = Handles.of<PDOutlineItem>(bookmarkPtr) ?: return 0
        item.title = utf16(title)
        return 1
    }

    @Implementation
    fun nativeBookmarkGetDest(docPtr: Long, bookmarkPtr: Long): Long {
        val doc = Handles.of<Doc>(docPtr) ?: return 0
        val item = Handles.of<PDOutlineItem>(bookmarkPtr) ?: return 0
        return dest(doc, item.destination)
    }

    @Implementation
    fun nativeBookmarkGetAction(bookmarkPtr: Long): Long {
        val action = Handles.of<PDOutlineItem>(bookmarkPtr)?.action ?: return 0
        return Handles.stable(action.cosObject) { action }
    }

    @Implementation
    fun nativeBookmarkCreateNew(docPtr: Long, title: Long): Long {
        // The second handle is the parent bookmark, 0 for the top level.
        val doc = Handles.of<Doc>(docPtr) ?: return 0
        val parent: PDOutlineNode = if (title == 0L) {
            doc.pd.documentCatalog.documentOutline ?: PDDocumentOutline().also { doc.pd.documentCatalog.documentOutline = it }
        } else Handles.of<PDOutlineItem>(title) ?: return 0
        val item = PDOutlineItem()
        parent.addLast(item)
        return item(item)
    }

    @Implementation
    fun nativeBookmarkSetAction(docPtr: Long, bookmarkPtr: Long, action: Long): Boolean {
        val item = Handles.of<PDOutlineItem>(bookmarkPtr) ?: return false
        item.action = Handles.of<PDAction>(action) ?: return false
        return true
    }

    @Implementation
    fun nativeBookmarkRemove(docPtr: Long, bookmarkPtr: Long): Boolean {
        val item = Handles.of<PDOutlineItem>(bookmarkPtr) ?: return false
        val dict = item.cosObject
        val parent = dict.getCOSDictionary(COSName.PARENT) ?: return false
        val prev = dict.getCOSDictionary(COSName.PREV)
        val next = dict.getCOSDictionary(COSName.NEXT)
        // Unlink from the sibling chain and fix the parent's ends and count.
        if (prev != null) prev.setItem(COSName.NEXT, next) else parent.setItem(COSName.FIRST, next)
        if (next != null) next.setItem(COSName.PREV, prev) else parent.setItem(COSName.LAST, prev)
        if (prev != null && next == null) prev.removeItem(COSName.NEXT)
        if (next != null && prev == null) next.removeItem(COSName.PREV)
        var count = 0
        var c = parent.getCOSDictionary(COSName.FIRST)
        while (c != null && count < 100000) { count++; c = c.getCOSDictionary(COSName.NEXT) }
        if (count == 0) { parent.removeItem(COSName.FIRST); parent.removeItem(COSName.LAST); parent.removeItem(COSName.COUNT) }
        else parent.setInt(COSName.COUNT, count)
        return true
    }

    @Implementation
    fun nativeAppleBookmarkGetBookmarkManager(docHandle: Long): Long {
        // The maker's own bookmark store is not part of standard PDF; a file without it has none.
        return 0
    }

    @Implementation
    fun nativeActionCreateNew(docPtr: Long, actionType: Long): Long {
        val action: PDAction = when (actionType) {
            1L -> PDActionGoTo()
            2L -> PDActionRemoteGoTo()
            3L -> PDActionURI()
            4L -> PDActionLaunch()
            else -> return 0
        }
        return Handles.stable(action.cosObject) { action }
    }

    @Implementation
    fun nativeActionGetType(actionPtr: Long): Long = when (Handles.of<PDAction>(actionPtr)) {
        is PDActionGoTo -> 1L
        is PDActionRemoteGoTo -> 2L
        is PDActionURI -> 3L
        is PDActionLaunch -> 4L
        else -> 0L
    }

    @Implementation
    fun nativeActionCreateNewDest(docPtr: Long, destPageIndex: Long): Long {
        // The second handle is the action that gets the new destination.
        val doc = Handles.of<Doc>(docPtr) ?: return 0
        val dest = PDPageFitDestination()
        when (val action = Handles.of<PDAction>(destPageIndex) ?: return 0) {
            // Set directly: PDFBox accepts a GoTo destination only once it names a page.
            is PDActionGoTo, is PDActionRemoteGoTo -> action.cosObject.setItem(COSName.D, dest)
            else -> return 0
        }
        return Handles.stable(dest.cosObject) { DestRef(doc, dest) }
    }

    @Implementation
    fun nativeDestSetDestPageIndex(destPtr: Long, pageIndex: Int): Boolean {
        val ref = Handles.of<DestRef>(destPtr) ?: return false
        val d = ref.dest as? PDPageDestination ?: return false
        // A page of the document is referenced; an index past the end is kept as a number.
        if (pageIndex in 0 until ref.doc.pd.numberOfPages) d.setPage(ref.doc.pd.getPage(pageIndex)) else d.setPageNumber(pageIndex)
        return true
    }

    @Implementation
    fun nativeGetDestPageIndex(docPtr: Long, destPtr: Long): Int {
        val ref = Handles.of<DestRef>(destPtr) ?: return -1
        val d = ref.dest as? PDPageDestination ?: return -1
        val page = d.page
        return if (page != null) ref.doc.pd.pages.indexOf(page) else d.pageNumber
    }

    @Implementation
    fun nativeActionGetDest(docPtr: Long, actionPtr: Long): Long {
        val doc = Handles.of<Doc>(docPtr) ?: return 0
        val action = Handles.of<PDAction>(actionPtr) as? PDActionGoTo ?: return 0
        return dest(doc, action.destination)
    }

    @Implementation
    fun nativeActionGetURIPath(docPtr: Long, actionPtr: Long): String? = (Handles.of<PDAction>(actionPtr) as? PDActionURI)?.uri

    @Implementation
    fun nativeActionSetURIPath(actionPtr: Long, uri: String): Boolean {
        val action = Handles.of<PDAction>(actionPtr) as? PDActionURI ?: return false
        action.uri = uri
        return true
    }

    @Implementation
    fun nativeActionGetFilePath(actionPtr: Long): String? = when (val a = Handles.of<PDAction>(actionPtr)) {
        is PDActionLaunch -> a.file?.file
        is PDActionRemoteGoTo -> a.file?.file
        else -> null
    }

    @Implementation
    fun nativeActionSetFilePath(actionPtr: Long, path: ByteArray): Boolean {
        val spec = org.apache.pdfbox.pdmodel.common.filespecification.PDSimpleFileSpecification()
        spec.file = utf16(path)
        when (val a = Handles.of<PDAction>(actionPtr)) {
            is PDActionLaunch -> a.file = spec
            is PDActionRemoteGoTo -> a.file = spec
            else -> return false
        }
        return true
    }

    @Implementation
    fun nativeActionSetNamedDest(actionPtr: Long, name: String): Boolean {
        val a = Handles.of<PDAction>(actionPtr) as? PDActionRemoteGoTo ?: return false
        a.cosObject.setString(COSName.D, name)
        return true
    }

    // endregion

    // region Annotations

    @Implementation
    fun nativeGetAnnotCount(pagePtr: Long): Int = Handles.of<Page>(pagePtr)?.pd?.annotations?.size ?: 0

    @Implementation
    fun nativeGetAnnot(pagePtr: Long, index: Int): Long {
        val page = Handles.of<Page>(pagePtr) ?: return 0
        val annot = page.pd.annotations.getOrNull(index) ?: return 0
        return Handles.put(Annot(page, annot))
    }

    @Implementation
    fun nativeGetAnnotIndex(pagePtr: Long, annotPtr: PdfAnnotation): Int {
        val page = Handles.of<Page>(pagePtr) ?: return -1
        val annot = annotOf(annotPtr) ?: return -1
        return page.pd.annotations.indexOfFirst { it.cosObject === annot.pd.cosObject }
    }

    @Implementation
    fun nativeCloseAnnot(annotPtr: Long) {
        Handles.remove(annotPtr)
    }

    @Implementation
    fun nativeCreateAnnot(pagePtr: PdfPage, subtype: Int): Long {
        val page = Handles.of<Page>(pagePtr.ptr) ?: return 0
        val name = SUBTYPES.getOrNull(subtype) ?: return 0
        val dict = COSDictionary()
        dict.setName(COSName.TYPE, "Annot")
        dict.setName(COSName.SUBTYPE, name)
        val annot = PDAnnotation.createAnnotation(dict)
        annot.rectangle = PDRectangle(0f, 0f, 0f, 0f)
        annot.page = page.pd
        annot.isPrinted = true
        val list = page.pd.annotations
        list.add(annot)
        page.pd.annotations = list
        return Handles.put(Annot(page, annot))
    }

    @Implementation
    fun nativeRemoveAnnot(pagePtr: Long, index: Int): Boolean {
        val page = Handles.of<Page>(pagePtr) ?: return false
        val list = page.pd.annotations
        if (index !in list.indices) return false
        list.removeAt(index)
        page.pd.annotations = list
        return true
    }

    @Implementation
    fun nativePageRemoveAnnotByType(pagePtr: Long, annotationSubType: Int): Boolean {
        val page = Handles.of<Page>(pagePtr) ?: return false
        // The mask holds one bit per subtype (PdfAnnotationSubTypes.uniqueValue); 0 removes all.
        page.pd.annotations = page.pd.annotations.filterNot { annotationSubType == 0 || annotationSubType and subtypeBit(it.subtype) != 0 }
        return true
    }

    @Implementation
    fun nativeAnnotGetAnnotatedPagesIndices(docPtr: Long, subtype: Int): IntArray? {
        val doc = Handles.of<Doc>(docPtr) ?: return null
        return doc.pd.pages.mapIndexedNotNull { i, p ->
            if (p.annotations.any { subtype == 0 || subtype and subtypeBit(it.subtype) != 0 }) i else null
        }.toIntArray()
    }

    @Implementation
    fun nativeAnnotGetSubtype(annotPtr: Long): Int = Handles.of<Annot>(annotPtr)?.let { SUBTYPES.indexOf(it.pd.subtype).coerceAtLeast(0) } ?: 0

    @Implementation
    fun nativeAnnotIsSupportedSubtype(subtype: Int): Boolean = subtype in 1 until SUBTYPES.size

    @Implementation
    fun nativeAnnotIsObjectSupportedSubtype(subtype: Int): Boolean = subtype == 15 || subtype == 13 || subtype == 3

    @Implementation
    fun nativeAnnotGetPageRotation(annotPtr: Long): Int = Handles.of<Annot>(annotPtr)?.let { quarter(it.page.pd) } ?: 0

    @Implementation
    fun nativeAnnotGetRect(annotPtr: Long, rect: Rect): Boolean {
        val r = Handles.of<Annot>(annotPtr)?.pd?.rectangle ?: return false
        rect.left = r.lowerLeftX; rect.top = r.upperRightY; rect.right = r.upperRightX; rect.bottom = r.lowerLeftY
        return true
    }

    @Implementation
    fun nativeAnnotSetRect(annotPtr: Long, rect: Rect): Boolean {
        val annot = Handles.of<Annot>(annotPtr) ?: return false
        annot.pd.rectangle = PDRectangle(
            minOf(rect.left, rect.right), minOf(rect.top, rect.bottom), Math.abs(rect.right - rect.left), Math.abs(rect.top - rect.bottom)
        )
        return true
    }

    @Implementation
    fun nativeAnnotGetContentRect(annotPtr: Long): Rect? = Handles.of<Annot>(annotPtr)?.pd?.rectangle?.let { toRect(it) }

    @Implementation
    fun nativeAnnotGetFlags(annotPtr: Long): Int = Handles.of<Annot>(annotPtr)?.pd?.annotationFlags ?: 0

    @Implementation
    fun nativeAnnotSetFlags(annotPtr: Long, flags: Int): Boolean =
        Handles.of<Annot>(annotPtr)?.let { it.pd.annotationFlags = flags; true } ?: false

    @Implementation
    fun nativeAnnotHasKey(annotPtr: Long, key: String): Boolean = Handles.of<Annot>(annotPtr)?.pd?.cosObject?.containsKey(key) ?: false

    @Implementation
    fun nativeAnnotGetStringValue(annotPtr: Long, key: String): String? = Handles.of<Annot>(annotPtr)?.pd?.cosObject?.let { getString(it, key) }

    @Implementation
    fun nativeAnnotSetStringValue(annotPtr: Long, key: String, value: ByteArray): Boolean =
        Handles.of<Annot>(annotPtr)?.pd?.cosObject?.let { it.setString(key, utf16(value)); true } ?: false

    @Implementation
    fun nativeAnnotGetNumberValue(annotPtr: Long, key: String, defaultValue: Float): Float =
        Handles.of<Annot>(annotPtr)?.pd?.cosObject?.getFloat(key, defaultValue) ?: defaultValue

    @Implementation
    fun nativeAnnotSetNumberValue(annotPtr: Long, key: String, value: Float): Boolean =
        Handles.of<Annot>(annotPtr)?.pd?.cosObject?.let { it.setFloat(key, value); true } ?: false

    @Implementation
    fun nativeAnnotGetIntValue(annotPtr: Long, key: String): Int = Handles.of<Annot>(annotPtr)?.pd?.cosObject?.getInt(key, 0) ?: 0

    @Implementation
    fun nativeAnnotSetIntValue(annotPtr: Long, key: String, value: Int): Boolean =
        Handles.of<Annot>(annotPtr)?.pd?.cosObject?.let { it.setInt(key, value); true } ?: false

    @Implementation
    fun nativeAnnotGetBoolValue(annotPtr: Long, key: String): Boolean = Handles.of<Annot>(annotPtr)?.pd?.cosObject?.getBoolean(key, false) ?: false

    @Implementation
    fun nativeAnnotSetBoolValue(annotPtr: Long, key: String, value: Boolean): Boolean =
        Handles.of<Annot>(annotPtr)?.pd?.cosObject?.let { it.setBoolean(key, value); true } ?: false

    @Implementation
    fun nativeAnnotRemoveValue(annotPtr: Long, filterPtr: Long, key: String): Boolean {
        // Called with the document handle first and the annotation second.
        val dict = Handles.of<Annot>(filterPtr)?.pd?.cosObject ?: return false
        if (!dict.containsKey(key)) return false
        dict.removeItem(COSName.getPDFName(key))
        return true
    }

    @Implementation
    fun nativeAnnotGetColor(annotPtr: Long, index: Int): Color? {
        val dict = Handles.of<Annot>(annotPtr)?.pd?.cosObject ?: return null
        val arr = dict.getCOSArray(if (index == 1) COSName.IC else COSName.C) ?: return null
        val c = arr.toFloatArray()
        val alpha = (dict.getFloat(COSName.CA, 1f) * 255).toInt()
        return when (c.size) {
            1 -> Color((c[0] * 255).toInt(), (c[0] * 255).toInt(), (c[0] * 255).toInt(), alpha)
            3 -> Color((c[0] * 255).toInt(), (c[1] * 255).toInt(), (c[2] * 255).toInt(), alpha)
            4 -> Color(((1 - c[0]) * (1 - c[3]) * 255).toInt(), ((1 - c[1]) * (1 - c[3]) * 255).toInt(), ((1 - c[2]) * (1 - c[3]) * 255).toInt(), alpha)
            else -> null
        }
    }

    @Implementation
    fun nativeAnnotSetColor(annotPtr: Long, index: Int, red: Int, green: Int, blue: Int, alpha: Int): Boolean {
        val dict = Handles.of<Annot>(annotPtr)?.pd?.cosObject ?: return false
        val arr = COSArray()
        arr.setFloatArray(floatArrayOf(red / 255f, green / 255f, blue / 255f))
        dict.setItem(if (index == 1) COSName.IC else COSName.C, arr)
        dict.setFloat(COSName.CA, alpha / 255f)
        return true
    }

    @Implementation
    fun nativeAnnotGetLineWidth(annotHandle: Long, defaultWidth: Float): Float {
        val dict = Handles.of<Annot>(annotHandle)?.pd?.cosObject ?: return defaultWidth
        dict.getCOSDictionary(COSName.BS)?.let { bs -> if (bs.containsKey(COSName.W)) return bs.getFloat(COSName.W, defaultWidth) }
        return (dict.getCOSArray(COSName.BORDER)?.getObject(2) as? COSNumber)?.floatValue() ?: defaultWidth
    }

    @Implementation
    fun nativeAnnotSetLineWidth(annotHandle: Long, width: Float): Boolean {
        val bs = borderStyle(annotHandle) ?: return false
        bs.setFloat(COSName.W, width)
        return true
    }

    @Implementation
    fun nativeAnnotSetBorderStyle(annotHandle: Long, borderStyle: String): Boolean {
        val bs = borderStyle(annotHandle) ?: return false
        bs.setName(COSName.S, borderStyle)
        return true
    }

    @Implementation
    fun nativeAnnotGetBorderStyle(annotHandle: Long): String? =
        Handles.of<Annot>(annotHandle)?.pd?.cosObject?.getCOSDictionary(COSName.BS)?.getNameAsString(COSName.S)

    @Implementation
    fun nativeAnnotSetDashArray(annotPtr: Long, values: IntArray): Boolean {
        val bs = borderStyle(annotPtr) ?: return false
        bs.setItem(COSName.D, COSArray.ofCOSIntegers(values.toList()))
        return true
    }

    @Implementation
    fun nativeAnnotGetDashArray(annotPtr: Long): IntArray? =
        Handles.of<Annot>(annotPtr)?.pd?.cosObject?.getCOSDictionary(COSName.BS)?.getCOSArray(COSName.D)?.toFloatArray()?.map { it.toInt() }?.toIntArray()

    @Implementation
    fun nativeAnnotSetLineCap(annotPtr: Long, lineCap: Int): Boolean =
        Handles.of<Annot>(annotPtr)?.pd?.cosObject?.let { it.setInt(COSName.LC, lineCap); true } ?: false

    @Implementation
    fun nativeAnnotSetLineJoin(annotPtr: Long, cap: Int): Boolean =
        Handles.of<Annot>(annotPtr)?.pd?.cosObject?.let { it.setInt(COSName.LJ, cap); true } ?: false

    @Implementation
    fun nativeAnnotSetBlendModeType(annotPtr: Long, blendModeType: Int): Boolean =
        Handles.of<Annot>(annotPtr)?.pd?.cosObject?.let { it.setName(COSName.BM, ContentWriter.blendName(blendModeType)); true } ?: false

    @Implementation
    fun nativeAnnotGetBlendModeType(annotPtr: Long): Int =
        ContentWriter.blendValue(Handles.of<Annot>(annotPtr)?.pd?.cosObject?.getNameAsString(COSName.BM))

    @Implementation
    fun nativeAnnotGetInkList(annotPtr: Long): Array<FloatArray?>? {
        val arr = Handles.of<Annot>(annotPtr)?.pd?.cosObject?.getCOSArray(COSName.INKLIST) ?: return null
        return Array(arr.size()) { (arr.getObject(it) as? COSArray)?.toFloatArray() }
    }

    @Implementation
    fun nativeAnnotSetInkList(annotPtr: Long, inkList: Array<FloatArray>): Boolean {
        val dict = Handles.of<Annot>(annotPtr)?.pd?.cosObject ?: return false
        val arr = COSArray()
        inkList.forEach { stroke -> arr.add(COSArray().also { it.setFloatArray(stroke) }) }
        dict.setItem(COSName.INKLIST, arr)
        return true
    }

    @Implementation
    fun nativeAnnotGetVertices(annotPtr: Long): FloatArray? = floats(annotPtr, COSName.VERTICES)

    @Implementation
    fun nativeAnnotSetVertices(annotPtr: Long, values: FloatArray): Boolean = setFloats(annotPtr, COSName.VERTICES, values)

    @Implementation
    fun nativeAnnotGetLineCoordinates(annotPtr: Long): FloatArray? = floats(annotPtr, COSName.L)

    @Implementation
    fun nativeAnnotSetLineCoordinates(annotPtr: Long, values: FloatArray): Boolean = setFloats(annotPtr, COSName.L, values)

    @Implementation
    fun nativeAnnotCountAttachmentPoints(annotPtr: Long): Long = ((floats(annotPtr, COSName.QUADPOINTS)?.size ?: 0) / 8).toLong()

    @Implementation
    fun nativeAnnotHasAttachmentPoints(annotPtr: Long): Boolean = Handles.of<Annot>(annotPtr)?.pd?.subtype in QUAD_SUBTYPES

    @Implementation
    fun nativeAnnotGetAttachmentPoints(annotPtr: Long, index: Long): QuadPoints? {
        val q = floats(annotPtr, COSName.QUADPOINTS) ?: return null
        val i = (index * 8).toInt()
        if (index < 0 || i + 8 > q.size) return null
        return QuadPoints(q[i], q[i + 1], q[i + 2], q[i + 3], q[i + 4], q[i + 5], q[i + 6], q[i + 7])
    }

    @Implementation
    fun nativeAnnotAppendAttachmentPoints(annotPtr: Long, quadPoints: QuadPoints): Boolean {
        if (!nativeAnnotHasAttachmentPoints(annotPtr)) return false
        val q = (floats(annotPtr, COSName.QUADPOINTS) ?: FloatArray(0)) + quad(quadPoints)
        return setFloats(annotPtr, COSName.QUADPOINTS, q)
    }

    @Implementation
    fun nativeAnnotSetAttachmentPoints(annotPtr: Long, index: Long, quadPoints: QuadPoints): Boolean {
        val q = floats(annotPtr, COSName.QUADPOINTS) ?: return false
        val i = (index * 8).toInt()
        if (index < 0 || i + 8 > q.size) return false
        quad(quadPoints).copyInto(q, i)
        return setFloats(annotPtr, COSName.QUADPOINTS, q)
    }

    @Implementation
    fun nativeAnnotSetTextAlignment(annotPtr: Long, alignment: Int): Boolean =
        Handles.of<Annot>(annotPtr)?.pd?.cosObject?.let { it.setInt(COSName.Q, alignment); true } ?: false

    @Implementation
    fun nativeAnnotGetTextFontSize(annotPtr: Long): Float {
        val da = Handles.of<Annot>(annotPtr)?.pd?.cosObject?.getString(COSName.DA) ?: return 0f
        return Regex("""([\d.]+)\s+Tf""").find(da)?.groupValues?.get(1)?.toFloatOrNull() ?: 0f
    }

    @Implementation
    fun nativeAnnotSetTextFontSize(annotPtr: Long, fontSize: Float): Boolean {
        val dict = Handles.of<Annot>(annotPtr)?.pd?.cosObject ?: return false
        setDefaultAppearance(dict, fontSize = fontSize)
        return true
    }

    @Implementation
    fun nativeAnnotGetTextColor(annotPtr: Long): Color? {
        val da = Handles.of<Annot>(annotPtr)?.pd?.cosObject?.getString(COSName.DA) ?: return null
        val m = Regex("""([\d.]+)\s+([\d.]+)\s+([\d.]+)\s+rg""").find(da) ?: return null
        val (r, g, b) = m.destructured
        return Color((r.toFloat() * 255).toInt(), (g.toFloat() * 255).toInt(), (b.toFloat() * 255).toInt(), 255)
    }

    @Implementation
    fun nativeAnnotSetTextColor(annotPtr: Long, red: Int, green: Int, blue: Int): Boolean {
        val dict = Handles.of<Annot>(annotPtr)?.pd?.cosObject ?: return false
        setDefaultAppearance(dict, color = floatArrayOf(red / 255f, green / 255f, blue / 255f))
        return true
    }

    @Implementation
    fun nativeAnnotSetFont(annotPtr: Long, fontPtr: Long): Boolean {
        val annot = Handles.of<Annot>(annotPtr) ?: return false
        val font = Handles.of<FontRef>(fontPtr) ?: return false
        val file = font.file
        if (file != null) {
            // Appearance building looks the /DA font up in the form's default resources.
            val pd = annot.page.doc.pd
            val catalog = pd.documentCatalog
            val form = catalog.acroForm ?: PDAcroForm(pd).also { catalog.acroForm = it }
            val resources = form.defaultResources ?: PDResources().also { form.defaultResources = it }
            val name = COSName.getPDFName(font.name.filter { it.isLetterOrDigit() }.ifEmpty { "F" })
            try {
                if (resources.getFont(name) == null) resources.put(name, PDType0Font.load(pd, file))
            } catch (e: IOException) {
                return false
            }
            setDefaultAppearance(annot.pd.cosObject, fontName = name.name)
        }
        annot.pd.cosObject.setName(FONT_KEY, font.name)
        return true
    }

    @Implementation
    fun nativeAnnotGetFont(annotPtr: Long): Long {
        val name = Handles.of<Annot>(annotPtr)?.pd?.cosObject?.getNameAsString(FONT_KEY) ?: return 0
        return Handles.put(FontRef(name, null))
    }

    @Implementation
    fun nativeTextLoadFontFromFile(filePath: String): Long {
        val file = File(filePath)
        if (!file.canRead()) return 0
        return Handles.put(FontRef(file.nameWithoutExtension, file))
    }

    @Implementation
    fun nativeFontClose(fontPtr: Long) {
        Handles.remove(fontPtr)
    }

    @Implementation
    fun nativeAnnotGetAction(annotPtr: Long): Long {
        val action = (Handles.of<Annot>(annotPtr)?.pd as? PDAnnotationLink)?.action ?: return 0
        return Handles.stable(action.cosObject) { action }
    }

    @Implementation
    fun nativeAnnotSetAction(annotPtr: Long, docPtr: Long, action: Long): Boolean {
        val annot = Handles.of<Annot>(annotPtr) ?: return false
        val a = Handles.of<PDAction>(action) ?: return false
        annot.pd.cosObject.setItem(COSName.A, a)
        return true
    }

    @Implementation
    fun nativeAnnotGetDest(docPtr: Long, annotPtr: Long): Long {
        val doc = Handles.of<Doc>(docPtr) ?: return 0
        val link = Handles.of<Annot>(annotPtr)?.pd as? PDAnnotationLink ?: return 0
        return dest(doc, link.destination)
    }

    @Implementation
    fun nativeSetAlphaInAP(pagePtr: Long, alpha: Int): Boolean {
        // Called with an annotation handle: the opacity applies to its appearance through /CA.
        val dict = Handles.of<Annot>(pagePtr)?.pd?.cosObject ?: return false
        dict.setFloat(COSName.CA, alpha / 255f)
        return true
    }

    @Implementation
    fun nativeAnnotGetObjectCount(annotPtr: Long): Int = Handles.of<Annot>(annotPtr)?.objects?.size ?: 0

    @Implementation
    fun nativeAnnotGetObject(annotPtr: Long, index: Int): Long {
        val obj = Handles.of<Annot>(annotPtr)?.objects?.getOrNull(index) ?: return 0
        return Handles.put(obj)
    }

    @Implementation
    fun nativeAnnotAppendObject(annotPtr: Long, objectPtr: PdfPageObject): Boolean {
        val annot = Handles.of<Annot>(annotPtr) ?: return false
        val obj = Handles.of<PageObj>(objectPtr.pointer) ?: return false
        annot.objects.add(obj)
        return writeObjectsAP(annot)
    }

    @Implementation
    fun nativeAnnotUpdateObject(annotPtr: Long, objectPtr: PdfPageObject): Boolean {
        val annot = Handles.of<Annot>(annotPtr) ?: return false
        val obj = Handles.of<PageObj>(objectPtr.pointer) ?: return false
        if (!annot.objects.contains(obj)) return false
        return writeObjectsAP(annot)
    }

    @Implementation
    fun nativeAnnotRemoveObject(annotPtr: Long, index: Int): Boolean {
        val annot = Handles.of<Annot>(annotPtr) ?: return false
        if (index !in annot.objects.indices) return false
        annot.objects.removeAt(index)
        return writeObjectsAP(annot)
    }

    @Implementation
    fun nativeAnnotRegenerateAP(annotPtr: Long): Boolean {
        val annot = Handles.of<Annot>(annotPtr) ?: return false
        // Annotations drawn from page objects keep those; the others get PDFBox's appearance.
        if (annot.drawnFromObjects) return writeObjectsAP(annot)
        annot.forgetReadObjects()
        return try {
            annot.pd.appearance = null
            annot.pd.constructAppearances(annot.page.doc.pd)
            true
        } catch (e: Exception) {
            false
        }
    }

    @Implementation
    fun nativeAnnotRemoveAP(annotPtr: Long, appearanceMode: Int, flag: Boolean): Boolean {
        val annot = Handles.of<Annot>(annotPtr) ?: return false
        val ap = annot.pd.appearance ?: return true
        when (appearanceMode) {
            0 -> ap.cosObject.removeItem(COSName.N)
            1 -> ap.cosObject.removeItem(COSName.R)
            2 -> ap.cosObject.removeItem(COSName.D)
        }
        Handles.annotObjects.remove(annot.pd.cosObject)
        return true
    }

    @Implementation
    fun nativeUpdateAPBBox(annotPtr: Long): Boolean {
        val annot = Handles.of<Annot>(annotPtr) ?: return false
        val ap = annot.pd.normalAppearanceStream ?: return false
        ap.bBox = annot.pd.rectangle
        return true
    }

    // endregion

    // region Page objects

    @Implementation
    fun nativePageObjectCreateNewPath(point: Point): Long =
        Handles.put(PathObj().also { it.segs.add(Seg(2, point.x, point.y)) })

    @Implementation
    fun nativePageObjCreateNewRect(x: Float, y: Float, w: Float, h: Float): Long = Handles.put(PathObj().also {
        it.segs += listOf(Seg(2, x, y), Seg(0, x + w, y), Seg(0, x + w, y + h), Seg(0, x, y + h, close = true))
    })

    @Implementation
    fun nativePageObjectNewTextObj(docPtr: Long, font: String, fontSize: Float): Long {
        val doc = Handles.of<Doc>(docPtr) ?: return 0
        return Handles.put(TextObj(doc, font, fontSize, loadFont(doc, font)))
    }

    @Implementation
    fun nativePageObjectNewImageObj(docPtr: Long): Long {
        val doc = Handles.of<Doc>(docPtr) ?: return 0
        return Handles.put(ImageObj(doc))
    }

    @Implementation
    fun nativeDestroyPageObject(pageObjectPtr: Long) {
        Handles.remove(pageObjectPtr)
    }

    @Implementation
    fun nativePageObjectGetType(objectPtr: Long): Int = Handles.of<PageObj>(objectPtr)?.type ?: 0

    @Implementation
    fun nativePathMoveTo(ptr: Long, x: Float, y: Float): Boolean = addSeg(ptr, Seg(2, x, y))

    @Implementation
    fun nativePathLineTo(ptr: Long, x: Float, y: Float): Boolean = addSeg(ptr, Seg(0, x, y))

    @Implementation
    fun nativePathBezierTo(ptr: Long, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float): Boolean =
        addSeg(ptr, Seg(1, x1, y1)) && addSeg(ptr, Seg(1, x2, y2)) && addSeg(ptr, Seg(1, x3, y3))

    @Implementation
    fun nativePathQuadBezierTo(ptr: Long, x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val path = Handles.of<PathObj>(ptr) ?: return false
        val last = path.segs.lastOrNull() ?: return false
        // A quadratic curve is kept as the equal cubic one.
        val c1x = last.x + 2f / 3f * (x1 - last.x); val c1y = last.y + 2f / 3f * (y1 - last.y)
        val c2x = x2 + 2f / 3f * (x1 - x2); val c2y = y2 + 2f / 3f * (y1 - y2)
        return nativePathBezierTo(ptr, c1x, c1y, c2x, c2y, x2, y2)
    }

    @Implementation
    fun nativePathClose(ptr: Long): Boolean {
        val last = Handles.of<PathObj>(ptr)?.segs?.lastOrNull() ?: return false
        last.close = true
        return true
    }

    @Implementation
    fun nativePathSetDrawMode(ptr: Long, fillMode: Int, strokeVal: Boolean): Boolean {
        val path = Handles.of<PathObj>(ptr) ?: return false
        path.fillMode = fillMode
        path.stroked = strokeVal
        return true
    }

    @Implementation
    fun nativePathGetFillMode(ptr: Long): Int = Handles.of<PathObj>(ptr)?.fillMode ?: 0

    @Implementation
    fun nativePathGetStroke(ptr: Long): Boolean = Handles.of<PathObj>(ptr)?.stroked ?: false

    @Implementation
    fun nativePathGetSegmentsCount(ptr: Long): Int = Handles.of<PathObj>(ptr)?.segs?.size ?: -1

    @Implementation
    fun nativePathGetPathSegment(ptr: Long, index: Int): Long {
        val seg = Handles.of<PathObj>(ptr)?.segs?.getOrNull(index) ?: return 0
        return Handles.put(seg)
    }

    @Implementation
    fun nativePathSegmentGetType(ptr: Long): Int = Handles.of<Seg>(ptr)?.type ?: -1

    @Implementation
    fun nativePathSegmentGetClose(ptr: Long): Boolean = Handles.of<Seg>(ptr)?.close ?: false

    @Implementation
    fun nativePathSegmentGetPoint(ptr: Long): Point? = Handles.of<Seg>(ptr)?.let { Point(it.x, it.y) }

    @Implementation
    fun nativePathSetMatrix(ptr: Long, matrix: Matrix): Boolean {
        val obj = Handles.of<PageObj>(ptr) ?: return false
        obj.matrix = doubleArrayOf(matrix.a.toDouble(), matrix.b.toDouble(), matrix.c.toDouble(), matrix.d.toDouble(), matrix.e.toDouble(), matrix.f.toDouble())
        return true
    }

    @Implementation
    fun nativePathGetMatrix(ptr: Long): Matrix? = Handles.of<PageObj>(ptr)?.matrix?.let {
        Matrix(it[0].toFloat(), it[1].toFloat(), it[2].toFloat(), it[3].toFloat(), it[4].toFloat(), it[5].toFloat())
    }

    @Implementation
    fun nativePageObjSetMatrix(ptr: Long, a: Float, b: Float, c: Float, d: Float, e: Float, f: Float): Boolean {
        val obj = Handles.of<PageObj>(ptr) ?: return false
        obj.matrix = doubleArrayOf(a.toDouble(), b.toDouble(), c.toDouble(), d.toDouble(), e.toDouble(), f.toDouble())
        return true
    }

    @Implementation
    fun nativeImageObjSetMatrix(imgPtr: Long, a: Double, b: Double, c: Double, d: Double, e: Double, f: Double): Boolean {
        val obj = Handles.of<PageObj>(imgPtr) ?: return false
        obj.matrix = doubleArrayOf(a, b, c, d, e, f)
        return true
    }

    @Implementation
    fun nativeImageObjGetMatrix(imgPtr: Long): com.belvirix.androidpdfium.util.MatrixD? = Handles.of<PageObj>(imgPtr)?.matrix?.let {
        com.belvirix.androidpdfium.util.MatrixD(it[0], it[1], it[2], it[3], it[4], it[5])
    }

    @Implementation
    fun nativePageObjTransform(objectPtr: Long, a: Double, b: Double, c: Double, d: Double, e: Double, f: Double) {
        Handles.of<PageObj>(objectPtr)?.concat(a, b, c, d, e, f)
    }

    @Implementation
    fun nativePageObjSetFillColor(ptr: Long, r: Int, g: Int, b: Int, a: Int): Boolean {
        val obj = Handles.of<PageObj>(ptr) ?: return false
        obj.fill = intArrayOf(r, g, b, a)
        return true
    }

    @Implementation
    fun nativePageObjectGetFillColor(objectPtr: Long): Color? = Handles.of<PageObj>(objectPtr)?.fill?.let { Color(it[0], it[1], it[2], it[3]) }

    @Implementation
    fun nativePageObjectSetStrokeColor(objectPtr: Long, color: Color): Boolean {
        val obj = Handles.of<PageObj>(objectPtr) ?: return false
        obj.stroke = intArrayOf(color.r, color.g, color.b, color.a)
        return true
    }

    @Implementation
    fun nativePageObjectGetStrokeColor(objectPtr: Long): Color? = Handles.of<PageObj>(objectPtr)?.stroke?.let { Color(it[0], it[1], it[2], it[3]) }

    @Implementation
    fun nativePageObjectSetStrokeWidth(objPtr: Long, strokeWidth: Float): Boolean {
        val obj = Handles.of<PageObj>(objPtr) ?: return false
        obj.strokeWidth = strokeWidth
        return true
    }

    @Implementation
    fun nativePageObjectGetStrokeWidth(objPtr: Long): Float = Handles.of<PageObj>(objPtr)?.strokeWidth ?: 0f

    @Implementation
    fun nativePageObjectSetLineCap(objPtr: Long, lineCap: Int): Boolean {
        val obj = Handles.of<PageObj>(objPtr) ?: return false
        obj.lineCap = lineCap
        return true
    }

    @Implementation
    fun nativePageObjectGetLineCap(objectPtr: Long): Int = Handles.of<PageObj>(objectPtr)?.lineCap ?: 0

    @Implementation
    fun nativePageObjectSetLineJoin(objPtr: Long, lineJoin: Int): Boolean {
        val obj = Handles.of<PageObj>(objPtr) ?: return false
        obj.lineJoin = lineJoin
        return true
    }

    @Implementation
    fun nativePageObjectGetLineJoin(objectPtr: Long): Int = Handles.of<PageObj>(objectPtr)?.lineJoin ?: 0

    @Implementation
    fun nativePageObjSetBlendModeType(annotPtr: Long, blendModeType: Int): Boolean {
        val obj = Handles.of<PageObj>(annotPtr) ?: return false
        obj.blend = blendModeType
        return true
    }

    @Implementation
    fun nativePageObjGetBlendModeType(annotPtr: Long): Int = Handles.of<PageObj>(annotPtr)?.blend ?: 0

    @Implementation
    fun nativePageObjectGetBounds(pageObjectPtr: Long): Rect? = Handles.of<PageObj>(pageObjectPtr)?.bounds()?.let {
        Rect(it[0].toFloat(), it[1].toFloat(), it[2].toFloat(), it[3].toFloat())
    }

    @Implementation
    fun nativePageObjectGetRect(objectPtr: Long): Rect? = nativePageObjectGetBounds(objectPtr)

    @Implementation
    fun nativeTextSetText(textPtr: Long, text: ByteArray): Boolean {
        val obj = Handles.of<TextObj>(textPtr) ?: return false
        obj.text = utf16(text)
        return true
    }

    @Implementation
    fun nativeTextObjGetText(textObjPtr: Long, textPagePtr: Long): String? = Handles.of<TextObj>(textObjPtr)?.text

    @Implementation
    fun nativeTextObjGetFontName(textObjPtr: Long): String? = Handles.of<TextObj>(textObjPtr)?.fontName

    @Implementation
    fun nativeTextObjGetFontSize(objPtr: Long): Float = Handles.of<TextObj>(objPtr)?.fontSize ?: 0f

    @Implementation
    fun nativeTextObjGetMatrix(textObjPtr: Long): Matrix = nativePathGetMatrix(textObjPtr) ?: Matrix()

    @Implementation
    fun nativeImageObjSetBitmap(imgPtr: Long, pagePtr: Long, bmp: Bitmap): Boolean {
        val obj = Handles.of<ImageObj>(imgPtr) ?: return false
        val w = bmp.width; val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        img.setRGB(0, 0, w, h, pixels, 0, w)
        obj.image = LosslessFactory.createFromImage(obj.doc.pd, img)
        return true
    }

    @Implementation
    fun nativeImageObjGetBitmap(imgPtr: Long): Bitmap? {
        val img = Handles.of<ImageObj>(imgPtr)?.image?.image ?: return null
        val w = img.width; val h = img.height
        val pixels = img.getRGB(0, 0, w, h, null, 0, w)
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    // endregion

    // region Helpers

    /** A destination with the document it belongs to, so page references can be resolved. */
    internal class DestRef(val doc: Doc, val dest: PDDestination)

    /** A font the app loaded; file is null for one named only. */
    internal class FontRef(val name: String, val file: File?)

    private fun open(password: String = "", bytes: ByteArray? = null, load: () -> PDDocument): Long = try {
        Handles.put(Doc(load(), password, bytes)).also { Handles.lastError = 0 }
    } catch (e: InvalidPasswordException) {
        fail(ERR_PASSWORD)
    } catch (e: IOException) {
        fail(ERR_FORMAT)
    }

    private fun fail(code: Int): Long {
        Handles.lastError = code
        return 0
    }

    private fun insertPage(pd: PDDocument, page: PDPage, index: Int) {
        if (index >= pd.numberOfPages || index < 0) pd.addPage(page)
        else pd.pages.insertBefore(page, pd.getPage(index))
    }

    /** "1,3,5-7" (one-based) or "" for all pages, as zero-based indices; null when invalid. */
    private fun parseRange(range: String, count: Int): List<Int>? {
        if (range.isBlank()) return (0 until count).toList()
        val out = mutableListOf<Int>()
        for (part in range.split(',')) {
            val bounds = part.trim().split('-').map { it.trim().toIntOrNull() ?: return null }
            val first = bounds.first(); val last = bounds.last()
            if (first < 1 || last > count || first > last) return null
            for (p in first..last) out.add(p - 1)
        }
        return out
    }

    private fun quarter(page: PDPage): Int = ((page.rotation / 90) % 4 + 4) % 4

    /** Size of the page as shown: the crop box, turned by the page rotation. */
    private fun displaySize(page: PDPage): Pair<Double, Double> {
        val box = page.cropBox
        val w = box.width.toDouble(); val h = box.height.toDouble()
        return if (quarter(page) % 2 == 1) h to w else w to h
    }

    private fun toRect(r: PDRectangle): Rect = Rect(r.lowerLeftX, r.upperRightY, r.upperRightX, r.lowerLeftY)

    /** PDF user space to the shown page (origin top left, y down, in points). */
    private fun pageToDisplay(page: PDPage): AffineTransform {
        val b = page.cropBox
        val l = b.lowerLeftX.toDouble(); val bo = b.lowerLeftY.toDouble(); val r = b.upperRightX.toDouble(); val t = b.upperRightY.toDouble()
        return when (quarter(page)) {
            1 -> AffineTransform(0.0, 1.0, 1.0, 0.0, -bo, -l)
            2 -> AffineTransform(-1.0, 0.0, 0.0, 1.0, r, -bo)
            3 -> AffineTransform(0.0, -1.0, -1.0, 0.0, t, r)
            else -> AffineTransform(1.0, 0.0, 0.0, -1.0, -l, t)
        }
    }

    /** The shown page to device pixels: scaled into sizeX x sizeY at (startX, startY), turned by rotate quarters. */
    private fun deviceTransform(page: PDPage, startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int): AffineTransform {
        val (w, h) = displaySize(page)
        val q = ((rotate % 4) + 4) % 4
        val t = AffineTransform.getTranslateInstance(startX.toDouble(), startY.toDouble())
        val (rw, rh) = if (q % 2 == 1) h to w else w to h
        t.scale(sizeX / rw, sizeY / rh)
        when (q) {
            1 -> { t.translate(h, 0.0); t.quadrantRotate(1) }
            2 -> { t.translate(w, h); t.quadrantRotate(2) }
            3 -> { t.translate(0.0, w); t.quadrantRotate(3) }
        }
        return t
    }

    private fun pageToDevice(page: PDPage, startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int): AffineTransform =
        deviceTransform(page, startX, startY, sizeX, sizeY, rotate).also { it.concatenate(pageToDisplay(page)) }

    /**
     * Draws the page through [toDevice] (shown page to bitmap pixels) into [area] of the bitmap:
     * the page area is painted white first, then the page; annotations only with flag 1, and then
     * only the subtypes in [annotMask] (all when it is 0).
     */
    private fun render(page: Page, bitmap: Bitmap, toDevice: AffineTransform, area: java.awt.Rectangle, flags: Int, annotMask: Int): Boolean {
        val bw = bitmap.width; val bh = bitmap.height
        val clip = area.intersection(java.awt.Rectangle(0, 0, bw, bh))
        if (clip.isEmpty) return true
        val pixels = IntArray(bw * bh)
        bitmap.getPixels(pixels, 0, bw, 0, 0, bw, bh)
        val img = BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB)
        img.setRGB(0, 0, bw, bh, pixels, 0, bw)
        val g = img.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.clip(clip)
            g.transform(toDevice)
            // PDFBox clears the page area with the background colour before drawing.
            g.background = java.awt.Color.WHITE
            val renderer = PDFRenderer(page.doc.pd)
            renderer.annotationsFilter = AnnotationFilter { a ->
                flags and 1 != 0 && (annotMask == 0 || annotMask and subtypeBit(a.subtype) != 0)
            }
            renderer.renderPageToGraphics(page.index, g, 1f, 1f, RenderDestination.VIEW)
        } catch (e: IOException) {
            return false
        } finally {
            g.dispose()
        }
        img.getRGB(0, 0, bw, bh, pixels, 0, bw)
        bitmap.setPixels(pixels, 0, bw, 0, 0, bw, bh)
        return true
    }

    /** Characters of the page in reading order, with pdfium's generated spaces and CR LF line breaks. */
    private fun loadText(page: Page): TextPage {
        val chars = mutableListOf<TextChar>()
        val stripper = object : PDFTextStripper() {
            override fun writeString(text: String, textPositions: List<TextPosition>) {
                for (tp in textPositions) {
                    val m = tp.textMatrix
                    val x = m.translateX.toDouble(); val y = m.translateY.toDouble()
                    val w = tp.widthDirAdj.toDouble(); val h = tp.heightDir.toDouble()
                    val size = tp.fontSizeInPt.toDouble()
                    val u = tp.unicode ?: continue
                    // A ligature's characters share its box, split evenly.
                    u.forEachIndexed { i, ch ->
                        val l = x + w * i / u.length
                        chars.add(TextChar(ch, l, y, l + w / u.length, y + h, size, true, tp.font))
                    }
                }
            }

            override fun writeWordSeparator() {
                chars.add(TextChar(' ', 0.0, 0.0, 0.0, 0.0, 0.0, false))
            }

            override fun writeLineSeparator() {
                chars.add(TextChar('\r', 0.0, 0.0, 0.0, 0.0, 0.0, false))
                chars.add(TextChar('\n', 0.0, 0.0, 0.0, 0.0, 0.0, false))
            }
        }
        stripper.sortByPosition = true
        val index = page.index + 1
        stripper.startPage = index
        stripper.endPage = index
        stripper.writeText(page.doc.pd, java.io.StringWriter())
        // The stripper ends the page with a line break; pdfium's text page does not.
        while (chars.isNotEmpty() && !chars.last().hasBox && chars.last().ch != ' ') chars.removeAt(chars.size - 1)
        return TextPage(page, chars)
    }

    private fun item(item: PDOutlineItem): Long = Handles.stable(item.cosObject) { item }

    private fun dest(doc: Doc, d: PDDestination?): Long {
        val resolved = when (d) {
            is PDNamedDestination -> doc.pd.documentCatalog.findNamedDestinationPage(d)
            else -> d
        } ?: return 0
        return Handles.stable(resolved.cosObject) { DestRef(doc, resolved) }
    }

    private fun annotOf(annot: PdfAnnotation): Annot? = Handles.of<Annot>(annot.annotPtr)

    private fun subtypeBit(subtype: String?): Int {
        val i = SUBTYPES.indexOf(subtype)
        // Bits follow PdfAnnotationSubTypes.uniqueValue: TEXT is bit 0, unknown types bit 27.
        return if (i <= 0) 1 shl 27 else 1 shl (i - 1)
    }

    private fun borderStyle(annotPtr: Long): COSDictionary? {
        val dict = Handles.of<Annot>(annotPtr)?.pd?.cosObject ?: return null
        return dict.getCOSDictionary(COSName.BS) ?: COSDictionary().also {
            it.setName(COSName.TYPE, "Border")
            dict.setItem(COSName.BS, it)
        }
    }

    private fun floats(annotPtr: Long, key: COSName): FloatArray? =
        Handles.of<Annot>(annotPtr)?.pd?.cosObject?.getCOSArray(key)?.toFloatArray()

    private fun setFloats(annotPtr: Long, key: COSName, values: FloatArray): Boolean {
        val dict = Handles.of<Annot>(annotPtr)?.pd?.cosObject ?: return false
        dict.setItem(key, COSArray().also { it.setFloatArray(values) })
        return true
    }

    private fun quad(q: QuadPoints) = floatArrayOf(q.x1, q.y1, q.x2, q.y2, q.x3, q.y3, q.x4, q.y4)

    private fun addSeg(ptr: Long, seg: Seg): Boolean {
        val path = Handles.of<PathObj>(ptr) ?: return false
        path.segs.add(seg)
        return true
    }

    /** Rewrites /DA keeping what is not given: "/Helv 12 Tf 0 0 0 rg". */
    private fun setDefaultAppearance(dict: COSDictionary, fontSize: Float? = null, color: FloatArray? = null, fontName: String? = null) {
        val da = dict.getString(COSName.DA) ?: ""
        val size = fontSize ?: Regex("""([\d.]+)\s+Tf""").find(da)?.groupValues?.get(1)?.toFloatOrNull() ?: 12f
        val font = fontName ?: Regex("""/(\S+)\s+[\d.]+\s+Tf""").find(da)?.groupValues?.get(1) ?: "Helv"
        val rgb = color ?: Regex("""([\d.]+)\s+([\d.]+)\s+([\d.]+)\s+rg""").find(da)?.groupValues?.drop(1)?.map { it.toFloat() }?.toFloatArray()
            ?: floatArrayOf(0f, 0f, 0f)
        dict.setString(COSName.DA, String.format(java.util.Locale.ROOT, "/%s %s Tf %.3f %.3f %.3f rg", font, size, rgb[0], rgb[1], rgb[2]))
    }

    private fun loadFont(doc: Doc, name: String): org.apache.pdfbox.pdmodel.font.PDFont = try {
        val file = File(name)
        if (file.canRead()) PDType0Font.load(doc.pd, file)
        else PDType1Font(Standard14Fonts.getMappedFontName(name) ?: Standard14Fonts.FontName.HELVETICA)
    } catch (e: IOException) {
        PDType1Font(Standard14Fonts.FontName.HELVETICA)
    }

    /** The annotation's normal appearance, drawn from its page objects (in page space). */
    private fun writeObjectsAP(annot: Annot): Boolean {
        val doc = annot.page.doc.pd
        val rect = annot.pd.rectangle ?: return false
        val stream = PDAppearanceStream(doc)
        stream.bBox = PDRectangle(rect.lowerLeftX, rect.lowerLeftY, rect.width, rect.height)
        val res = PDResources()
        stream.resources = res
        val bytes = ContentWriter.write(annot.objects, res)
        stream.cosObject.createOutputStream().use { it.write(bytes) }
        val ap = annot.pd.appearance ?: PDAppearanceDictionary().also { annot.pd.appearance = it }
        ap.setNormalAppearance(stream)
        annot.drawnFromObjects = true
        return true
    }

    /** The transform that places a form's (transformed) box onto [rect], as viewers draw appearances. */
    private fun formToRect(form: PDAppearanceStream, rect: PDRectangle): AffineTransform? {
        val box = form.bBox ?: return null
        val m = form.matrix.createAffineTransform()
        val b = m.createTransformedShape(java.awt.geom.Rectangle2D.Float(box.lowerLeftX, box.lowerLeftY, box.width, box.height)).bounds2D
        if (b.width == 0.0 || b.height == 0.0) return null
        val t = AffineTransform.getTranslateInstance(rect.lowerLeftX.toDouble(), rect.lowerLeftY.toDouble())
        t.scale(rect.width / b.width, rect.height / b.height)
        t.translate(-b.x, -b.y)
        return t
    }

    private fun getString(dict: COSDictionary, key: String): String? = when (val v = dict.getDictionaryObject(key)) {
        is COSString -> v.string
        is COSName -> v.name
        else -> null
    }

    /** The library passes strings as null-terminated UTF-16LE. */
    private fun utf16(bytes: ByteArray): String = String(bytes, Charsets.UTF_16LE).trimEnd('\u0000')

    // endregion

    private companion object {
        const val ERR_FILE = 2
        const val ERR_FORMAT = 3
        const val ERR_PASSWORD = 4
        const val ERR_PAGE = 6

        /** PDF subtype names by PdfAnnotationSubTypes.value. */
        val SUBTYPES = listOf(
            "Unknown", "Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon", "PolyLine",
            "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup",
            "FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark", "TrapNet",
            "Watermark", "3D", "RichMedia", "XFAWidget"
        )
        val QUAD_SUBTYPES = setOf("Link", "Highlight", "Underline", "Squiggly", "StrikeOut")
        val FONT_KEY: COSName = COSName.getPDFName("DLLB_Font")
    }
}
