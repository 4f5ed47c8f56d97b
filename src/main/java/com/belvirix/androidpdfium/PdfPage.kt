/*
 * Wraps one native page handle and sends rendering, text extraction, annotation, page-object and
 * key-value requests through PdfLibrary, passing pagePtr on every call. The rendering paths build
 * a scale-and-offset Matrix from the page's point size, which pageInfo reads live, and the target
 * size. A white ARGB_8888 bitmap is then filled by native code. Text pages, annotations and page
 * objects come back as wrappers that hold their own native pointers. close zeroes pagePtr, and
 * pageInfo reads that same field, so every later call on this page or its pageInfo passes 0 to
 * native code.
 */
package com.belvirix.androidpdfium

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import com.belvirix.androidpdfium.util.Matrix
import com.belvirix.androidpdfium.util.PDFObjectItem
import com.belvirix.androidpdfium.util.PDFWordText
import com.belvirix.androidpdfium.util.Rect
import com.belvirix.androidpdfium.util.Size
import com.belvirix.androidpdfium.util.StringSupport

/**
 * document is used only for calls that also need the document pointer and for annotation wrappers;
 * index is fixed at construction and exposed as pageIndex.
 */
class PdfPage(private val document: PdfDocument, internal var pagePtr: Long, private var index: Int) {
    /**
     * Created eagerly with a back-reference to this page; it caches nothing, so its values follow
     * the page's current pointer and native state.
     */
    val pageInfo = PdfPageInfo(this)
    val ptr: Long
        get() = pagePtr

    /**
     * Renders into a new white bitmap of sizeX by sizeY, with canvasWidth and canvasHeight passed
     * as the full scaled page size. pageX and pageY are negated into the native start offset, so
     * pageX 100 is passed as -100. renderOnly is merged into one annotation flag mask, and null is
     * returned when the native render reports failure.
     */
    fun renderPage(pageX: Int, pageY: Int, sizeX: Int, sizeY: Int, canvasWidth: Int, canvasHeight: Int, renderOnly: List<PdfAnnotationSubTypes> = emptyList<PdfAnnotationSubTypes>()): Bitmap? {
        val renderFlags = PdfAnnotationSubTypes.combine(renderOnly)
        val output = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888)
        output.eraseColor(Color.WHITE)
        val result = PdfLibrary.nativeRenderPageBitmap(pagePtr,output,-pageX, -pageY, sizeX, sizeY, canvasWidth, canvasHeight,renderFlags)
        if(result){
            return output
        }else{
            return null
        }
    }

    /**
     * Same native call as renderPage, but it draws into the caller's bitmap, which is not erased
     * here, and returns the native result directly.
     */
    fun renderPageWithBitmap(bitmap: Bitmap,pageX: Int, pageY: Int, width: Int, height: Int, canvasWidth: Int, canvasHeight: Int, renderOnly: List<PdfAnnotationSubTypes> = emptyList<PdfAnnotationSubTypes>()) : Boolean {
        val renderFlags = PdfAnnotationSubTypes.combine(renderOnly)
        return PdfLibrary.nativeRenderPageBitmap(pagePtr,bitmap,-pageX, -pageY, width, height, canvasWidth, canvasHeight,renderFlags)
    }

    fun renderPage(canvas: Canvas,
                   size: Size,
                   visibleRegion: Rect?,
                   renderFlags: Int = 0,
                   renderOnly: List<PdfAnnotationSubTypes> = emptyList<PdfAnnotationSubTypes>()): Boolean {
        val bitmap: Bitmap?
        val sy = size.height / this.pageInfo.height
        val sx = size.width / this.pageInfo.width
        var matrix: Matrix
        var region: Rect

        // With a visible region, the matrix is shifted by its top-left corner and the bitmap
        // shrinks to the region's size; region (100, 50, 500, 350) gives offset -100, -50 and a
        // 400 by 300 bitmap.
        if (visibleRegion != null) {
            matrix = Matrix(sx, 0f, 0f, sy, -visibleRegion.left, -visibleRegion.top)
            region = Rect(0f, 0f, visibleRegion.right - visibleRegion.left, visibleRegion.bottom - visibleRegion.top)
        } else {
            matrix = Matrix(sx, 0f, 0f, sy, 0f, 0f)
            region = Rect(0f, 0f, size.width, size.height)
        }
        bitmap = renderPageWithMatrix(matrix, size, region, renderFlags, renderOnly)
        if (bitmap != null) {
            // The result is drawn at the canvas origin whatever the region's offset.
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            return true
        }
        return false
    }

    /**
     * Allocates a bitmap the size of region, or of size when region is null, clears it to white,
     * and lets native code apply matrix. renderFlags are passed as given, while renderOnly becomes
     * the annotation mask. toInt truncates the region size, so a width of 399.7 yields 399 pixels.
     */
    fun renderPageWithMatrix(matrix: Matrix,
                             size: Size,
                             visibleRegion: Rect?,
                             renderFlags: Int,
                             renderOnly: List<PdfAnnotationSubTypes> = emptyList<PdfAnnotationSubTypes>()): Bitmap? {
        val annotFlags = PdfAnnotationSubTypes.combine(renderOnly)
        val region = visibleRegion ?: Rect(0f, 0f, size.width, size.height)
        val bitmap = Bitmap.createBitmap(region.width.toInt(), region.height.toInt(), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val result = PdfLibrary.nativeRenderPageBitmapWithMatrix(pagePtr,bitmap,matrix,region,renderFlags,annotFlags)
        if(result){
            return  bitmap
        }else{
            return null
        }
    }

    /**
     * Builds the same matrix and region as the canvas overload, but returns the bitmap instead of
     * drawing it, or null when rendering fails.
     */
    fun imageForPage(size: Size, visibleRegion: Rect?, renderFlags: Int = 0, renderOnly: List<PdfAnnotationSubTypes> = emptyList<PdfAnnotationSubTypes>()): Bitmap? {
        val sy  = size.height / this.pageInfo.height
        val sx  = size.width / this.pageInfo.width
        var matrix: Matrix
        var region :Rect

        if (visibleRegion != null) {
            matrix = Matrix(sx,0f, 0f, sy, -visibleRegion.left, -visibleRegion.top)
            region = Rect(0f, 0f, visibleRegion.right - visibleRegion.left , visibleRegion.bottom - visibleRegion.top)
        } else {
            matrix = Matrix(sx,0f, 0f, sy, 0f, 0f)
            region = Rect(0f, 0f, size.width, size.height)
        }
        return renderPageWithMatrix(matrix, size, region, renderFlags, renderOnly)
    }


    /**
     * Fills a fresh PDFWordText through the native call; on failure only a warning is logged and
     * the object is still returned, so the return value alone does not show failure.
     */
    fun getLineWord(x: Long,y: Int,width: Int,height: Int,mode: Int): PDFWordText {
        val word = PDFWordText()
        val result = PdfLibrary.nativeGetLineWord(pagePtr,x,y,width,height,mode,word)
        if(!result) {
            Log.w("PdfPage Analysis","occured exception in GetLineWord")
        }
        return word
    }

    val pageIndex: Int
        get() = index

    fun flatten(flag: PdfFlattenFlags): Boolean {
        return PdfLibrary.nativePageFlatten(pagePtr, flag.value)
    }

    /**
     * Each access loads a new native text page, so repeated reads create separate objects, each
     * needing close; a 0 handle becomes null.
     */
    val textPage: PdfTextPage?
        get() {
            val textPagePtr = PdfLibrary.nativeTextPageLoad(pagePtr)
            if (textPagePtr != 0L) {
                return PdfTextPage(textPagePtr)
            } else {
                return null
            }
        }

    /** The whole text of the page, read through a text page that is closed again. */
    val text: String?
        get() {
            val page = textPage ?: return null
            try {
                // Reads from index 0 through the full character count, and the finally block
                // closes the text page even if reading throws.
                return page.getText(0, page.getCharsCount())
            } finally {
                page.close()
            }
        }

    fun close() = PdfLibrary.nativeClosePage(pagePtr).also { pagePtr = 0 }    /* no further accesses to this .pagePtr henceforth */

    /* Annotation block */

    val annotCount: Int
        get() = PdfLibrary.nativeGetAnnotCount(pagePtr)

    fun generateContent() : Boolean {
        return PdfLibrary.nativeGenerateContent(pagePtr)
    }

    /**
     * The index goes to native code unchecked; a 0 handle becomes null.
     */
    fun getAnnot(i: Int): PdfAnnotation? {
        val annot = PdfLibrary.nativeGetAnnot(pagePtr, i)
        if (annot != 0L) {
            return PdfAnnotation(document, annot)
        } else {
            return null
        }
    }

    fun getAnnotIndex(annot: PdfAnnotation):Int {
        return PdfLibrary.nativeGetAnnotIndex(pagePtr,annot)
    }

    fun removeAnnot(i: Int): Boolean {
        return PdfLibrary.nativeRemoveAnnot(pagePtr, i)
    }

    /* Remove all annotations of the given types. */
    fun removeAnnotTypes(types: List<PdfAnnotationSubTypes>): Boolean {
        // The types are merged into one bitmask, so a single native call removes them all.
        return PdfLibrary.nativePageRemoveAnnotByType(pagePtr, PdfAnnotationSubTypes.combine(types))
    }

    /**
     * Passes this page object rather than pagePtr, and builds the wrapper with the extra true
     * argument that getAnnot does not pass.
     */
    fun createAnnot( subtype: PdfAnnotationSubTypes): PdfAnnotation? {
        val annot = PdfLibrary.nativeCreateAnnot(this, subtype.value)
        if (annot != 0L) {
            return PdfAnnotation(document, annot, true)
        } else {
            return null
        }
    }

    /**
     * Adds to the saved rotation read through pageInfo: saved value 3 plus rotation value 2 gives
     * 5 % 4 = 1.
     */
    internal fun rotateBy(rotation: PdfRotation) {
        val curRotation = pageInfo.savedRotation.value
        // rotation values are quarter turns, so the sum wraps at 4
        PdfLibrary.nativeSetPageRotation(pagePtr, (curRotation + rotation.value) % 4)
    }

    /* PdfPageObject block */
    val objectCount: Int
        get() = PdfLibrary.nativePageCountObjects(pagePtr)

    /**
     * Picks the wrapper subclass from the native object type; UNKNOWN falls back to the base
     * PdfPageObject, and a 0 handle yields null.
     */
    fun getObject(i: Int): PdfPageObject? {
        val obj = PdfLibrary.nativePageGetObject(pagePtr, i)
        if (obj != 0L) {
            return when (val objectType = PdfPageObjectTypes.getByValue(PdfLibrary.nativePageObjectGetType(obj))) {
                PdfPageObjectTypes.UNKNOWN -> PdfPageObject(obj)
                PdfPageObjectTypes.TEXT -> PdfTextObject(obj)
                PdfPageObjectTypes.PATH -> PdfPathObject(obj)
                PdfPageObjectTypes.IMAGE -> PdfImageObject(obj)
                PdfPageObjectTypes.SHADING -> PdfShadingObject(obj)
                PdfPageObjectTypes.FORM -> PdfFormObject(obj)
            }
        } else {
            return null
        }
    }

    fun getObjectForBound( x: Long,y: Int, bound: Int) : PDFObjectItem{
       val item = PDFObjectItem()
        // The native result is not checked; item is returned as the call left it.
        PdfLibrary.nativeGetObjectForBound(pagePtr,x,y,bound,item)
        return item
    }

    fun getObjectPosition(obj: Int) : Long {
        return PdfLibrary.nativeGetObjectPosition(pagePtr,obj)
    }

    fun insertObject(
            pageObject: PdfPageObject) {

        // Only the object's pointer is handed over; the wrapper keeps that pointer afterwards.
        PdfLibrary.nativePageInsertObject(pagePtr, pageObject.pointer)
    }

    fun removeObject(pageObject: PdfPageObject) : Boolean  {
        // Passes the wrapper itself, not its pointer.
        return PdfLibrary.nativePageRemoveObject(pagePtr, pageObject)
    }

    /* Key-value block */
    fun removeValue(key: String): Boolean {
        // This call and setBinaryValue also pass the document pointer, unlike the other key-value
        // calls.
        return PdfLibrary.nativePageRemoveValue(document.pointer, pagePtr, key)
    }

    fun getStringValue(key: String): String? {
        return PdfLibrary.nativePageGetStringValue(pagePtr, key)
    }

    fun setStringValue(key: String, value: String): Boolean {
        // The value is converted to UTF-16 with a null terminator before it goes to native code.
        return PdfLibrary.nativePageSetStringValue(pagePtr, key, StringSupport.toUTF16NullTerminated(value))
    }

    fun getIntValue(key: String): Int {
        return PdfLibrary.nativePageGetIntValue(pagePtr, key)
    }

    fun setIntValue(key: String, value: Int): Boolean {
        return PdfLibrary.nativePageSetIntValue(pagePtr, key, value)
    }

    fun getBoolValue(key: String): Boolean {
        return PdfLibrary.nativePageGetBoolValue(pagePtr, key)
    }

    fun setBoolValue(key: String, value: Boolean): Boolean {
        return PdfLibrary.nativePageSetBoolValue(pagePtr, key, value)
    }

    fun getNumberValue(key: String): Float {
        return PdfLibrary.nativePageGetNumberValue(pagePtr, key)
    }

    fun setNumberValue(key: String, value: Float): Boolean {
        return PdfLibrary.nativePageSetNumberValue(pagePtr, key, value)
    }

    fun getBinaryValue(key: String): ByteArray? {
        return PdfLibrary.nativePageGetBinaryValue(pagePtr, key)
    }

    fun setBinaryValue(key: String, value: ByteArray): Boolean {
        return PdfLibrary.nativePageSetBinaryValue(document.pointer, pagePtr, key, value)
    }

    /**
     * One native call returns the page text directly, without the PdfTextPage that text opens and
     * closes.
     */
    val allText: String?
        get() {
            return PdfLibrary.nativePageGetAllText(pagePtr)
        }
}
