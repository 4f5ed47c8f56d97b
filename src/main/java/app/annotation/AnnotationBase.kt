package app.annotation

import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfPage
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.util.Rect
import java.lang.ref.WeakReference

/**
 * Base of the writers that put one app object onto a PDF page during export. The exporter sets the
 * references and, when flattening, [canvasInfo], then calls [draw]. References are weak so a writer
 * kept past the export does not hold the document open.
 */
abstract class AnnotationBase {
    /** The app object (shape, sticky note, image…) being written. */
    var annotationRef: WeakReference<*>? = null
    var documentRef: WeakReference<PdfDocument>? = null
    var pageRef: WeakReference<PdfPage>? = null

    /** Set when the object is flattened into the page canvas instead of written as an annotation. */
    var canvasInfo: FlattenCanvasDrawingInfo? = null

    /** The shape writers read [canvasInfo] under this name. */
    val flattenInfo: FlattenCanvasDrawingInfo? get() = canvasInfo

    // Other writers' names for the same two values.
    val shape: FlattenCanvasDrawingInfo? get() = canvasInfo
    val drawingInfo: FlattenCanvasDrawingInfo? get() = canvasInfo
    val info: FlattenCanvasDrawingInfo? get() = canvasInfo
    val baseShape: FlattenCanvasDrawingInfo? get() = canvasInfo
    val shapeRef: WeakReference<*>? get() = annotationRef
    val typedRef: WeakReference<*>? get() = annotationRef

    /** Writes the object onto [pageRef]; viewBound is the page rectangle in view coordinates. */
    abstract fun draw(pageInfo: PdfPageInfo, viewBound: Rect)
}
