package nativelib

// Stand-in for the maker's JNI library `native-lib` (a pdfium wrapper), which can't be had: the
// objects its long handles point at, kept on top of Apache PDFBox. See ShadowPdfLibrary.

import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDStream
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation
import java.awt.geom.AffineTransform
import java.awt.geom.Point2D
import java.util.IdentityHashMap
import java.util.Locale

/** Every object behind a handle; handles start at 1 so that 0 keeps meaning "none". */
internal object Handles {
    private var next = 1L
    private val objects = HashMap<Long, Any>()
    // Outline items, actions and destinations keep one handle per PDF object, because the
    // bookmark tree compares handles.
    private val byCos = IdentityHashMap<Any, Long>()

    /**
     * Objects of annotations, by annotation dictionary, so that every handle sees them: those
     * appended by the app, or those read from the appearance.
     */
    val annotObjects = IdentityHashMap<COSDictionary, AnnotObjects>()

    var lastError = 0

    @Synchronized
    fun put(obj: Any): Long {
        val h = next++
        objects[h] = obj
        return h
    }

    @Synchronized
    fun stable(key: Any, make: () -> Any): Long =
        byCos[key] ?: put(make()).also { byCos[key] = it }

    @Synchronized
    fun get(h: Long): Any? = objects[h]

    inline fun <reified T> of(h: Long): T? = get(h) as? T

    @Synchronized
    fun remove(h: Long) {
        objects.remove(h)
    }
}

internal class Doc(val pd: PDDocument, val password: String = "", private val bytes: ByteArray? = null) {
    /** Set once pages of this document were imported elsewhere; they share its PDF objects. */
    var lent = false

    /**
     * The document to copy pages from. An encrypted file's streams stay encrypted in PDFBox's
     * objects, so pages for another document come from a decrypted copy of the file.
     */
    val pageSource: PDDocument by lazy {
        if (!pd.isEncrypted || bytes == null) return@lazy pd
        val out = java.io.ByteArrayOutputStream()
        org.apache.pdfbox.Loader.loadPDF(bytes, password).use {
            it.isAllSecurityToBeRemoved = true
            it.save(out)
        }
        org.apache.pdfbox.Loader.loadPDF(out.toByteArray())
    }
    val pageState = IdentityHashMap<COSDictionary, PageState>()

    fun state(page: PDPage): PageState = pageState.getOrPut(page.cosObject) { PageState() }

    /** The page's objects in content order, then the inserted ones not yet written. */
    fun objects(page: PDPage): List<PageObj> {
        val st = state(page)
        val parsed = st.parsed ?: ObjectCollector(this, page).readPage().also { st.parsed = it }
        return parsed + st.pending
    }
}

/**
 * Objects of a page: those read from its content (until the content changes) and those inserted,
 * pending until nativeGenerateContent writes them.
 */
internal class PageState {
    var parsed: List<PageObj>? = null
    val pending = mutableListOf<PageObj>()
}

internal class AnnotObjects(val list: MutableList<PageObj>, var appended: Boolean)

internal class Page(val doc: Doc, val pd: PDPage) {
    val index: Int get() = doc.pd.pages.indexOf(pd)
}

internal class Annot(val page: Page, val pd: PDAnnotation) {
    private val holder: AnnotObjects
        get() = Handles.annotObjects.getOrPut(pd.cosObject) {
            AnnotObjects(ObjectCollector(page.doc, page.pd).readAnnotation(pd).toMutableList(), false)
        }

    val objects: MutableList<PageObj>
        get() = holder.list

    /** True once the app appended objects: the appearance is then drawn from them. */
    var drawnFromObjects: Boolean
        get() = Handles.annotObjects[pd.cosObject]?.appended == true
        set(value) { holder.appended = value }

    /** Forgets objects read from an appearance that is about to change. */
    fun forgetReadObjects() {
        if (!drawnFromObjects) Handles.annotObjects.remove(pd.cosObject)
    }
}

/** A character of a text page; generated spaces and line breaks have no box. */
internal class TextChar(
    val ch: Char,
    val left: Double,
    val bottom: Double,
    val right: Double,
    val top: Double,
    val fontSize: Double,
    val hasBox: Boolean,
    val font: PDFont? = null
)

internal class TextPage(val page: Page, val chars: List<TextChar>) {
    val text: String = String(CharArray(chars.size) { chars[it].ch })
    /**
     * Lines as pdfium's text layer splits them (at line breaks), each a list of words: runs of
     * characters and, separately, the spaces between them.
     */
    val lines: List<List<IntRange>> by lazy {
        val out = mutableListOf<List<IntRange>>()
        var words = mutableListOf<IntRange>()
        var start = -1
        fun endWord(i: Int) { if (start >= 0) { words.add(start until i); start = -1 } }
        for (i in chars.indices) {
            when (chars[i].ch) {
                '\r' -> endWord(i)
                '\n' -> { endWord(i); if (words.isNotEmpty()) out.add(words); words = mutableListOf() }
                ' ' -> { endWord(i); words.add(i..i) }
                else -> if (start < 0) start = i
            }
        }
        endWord(chars.size)
        if (words.isNotEmpty()) out.add(words)
        out
    }

    /** Rectangles of the last count call, read by index afterwards. */
    var rects: List<DoubleArray> = emptyList()

    fun countRects(start: Int, count: Int): Int {
        val out = mutableListOf<DoubleArray>()
        val end = if (count < 0) chars.size else minOf(chars.size, start + count)
        var cur: DoubleArray? = null
        for (i in maxOf(0, start) until end) {
            val c = chars[i]
            if (!c.hasBox) continue
            val r = cur
            // Characters on one line (overlapping vertically) merge into one rectangle.
            if (r != null && c.bottom < r[1] && c.top > r[3] && c.left >= r[0] - 1) {
                r[2] = maxOf(r[2], c.right); r[1] = maxOf(r[1], c.top); r[3] = minOf(r[3], c.bottom)
            } else {
                cur = doubleArrayOf(c.left, c.top, c.right, c.bottom).also { out.add(it) }
            }
        }
        rects = out
        return out.size
    }
}

internal class Search(val tp: TextPage, val term: String, val matchCase: Boolean, val wholeWord: Boolean, start: Int) {
    var index = -1
    private var from = start

    fun next(): Boolean {
        if (term.isEmpty()) return false
        var i = from
        while (true) {
            i = tp.text.indexOf(term, i, ignoreCase = !matchCase)
            if (i < 0) return false
            if (!wholeWord || isWordAt(i)) break
            i++
        }
        index = i
        from = i + 1
        return true
    }

    fun prev(): Boolean {
        if (term.isEmpty() || index <= 0) return false
        var i = index - 1
        while (true) {
            i = tp.text.lastIndexOf(term, i, ignoreCase = !matchCase)
            if (i < 0) return false
            if (!wholeWord || isWordAt(i)) break
            i--
        }
        index = i
        from = i + 1
        return true
    }

    private fun isWordAt(i: Int): Boolean {
        val before = i == 0 || !tp.text[i - 1].isLetterOrDigit()
        val after = i + term.length >= tp.text.length || !tp.text[i + term.length].isLetterOrDigit()
        return before && after
    }
}

/** A path segment as pdfium reports it: 0 line, 1 bezier (three per curve), 2 move. */
internal class Seg(val type: Int, val x: Float, val y: Float, var close: Boolean = false)

internal abstract class PageObj(val type: Int) {
    /** a, b, c, d, e, f */
    var matrix = doubleArrayOf(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)
    var fill: IntArray? = null
    var stroke: IntArray? = null
    var strokeWidth = 1f
    var lineCap = 0
    var lineJoin = 0
    var blend = 0

    val transform: AffineTransform
        get() = AffineTransform(matrix[0], matrix[1], matrix[2], matrix[3], matrix[4], matrix[5])

    fun concat(a: Double, b: Double, c: Double, d: Double, e: Double, f: Double) {
        val t = AffineTransform(a, b, c, d, e, f)
        t.concatenate(transform)
        matrix = doubleArrayOf(t.scaleX, t.shearY, t.shearX, t.scaleY, t.translateX, t.translateY)
    }

    /** Corners of the object in its own space, for bounds. */
    abstract fun localPoints(): List<Point2D>

    fun bounds(): DoubleArray? {
        val pts = localPoints().map { transform.transform(it, null) }
        if (pts.isEmpty()) return null
        val pad = if (this is PathObj && stroked) strokeWidth / 2.0 else 0.0
        return doubleArrayOf(
            pts.minOf { it.x } - pad, pts.maxOf { it.y } + pad, pts.maxOf { it.x } + pad, pts.minOf { it.y } - pad
        )
    }
}

internal class PathObj : PageObj(2) {
    val segs = mutableListOf<Seg>()
    var fillMode = 0
    var stroked = false

    override fun localPoints() = segs.map { Point2D.Double(it.x.toDouble(), it.y.toDouble()) }
}

internal class TextObj(val doc: Doc, val fontName: String, val fontSize: Float, val font: PDFont?) : PageObj(1) {
    var text = ""
    var renderMode = 0

    override fun localPoints(): List<Point2D> {
        val w = try { (font?.getStringWidth(text) ?: 0f) / 1000f * fontSize } catch (e: Exception) { 0f }
        return listOf(Point2D.Double(0.0, 0.0), Point2D.Double(w.toDouble(), fontSize.toDouble()))
    }
}

internal class ImageObj(val doc: Doc) : PageObj(3) {
    var image: PDImageXObject? = null

    override fun localPoints() = listOf<Point2D>(Point2D.Double(0.0, 0.0), Point2D.Double(1.0, 1.0))
}

internal class FormObj(val form: PDFormXObject) : PageObj(5) {
    override fun localPoints(): List<Point2D> {
        val b = form.bBox ?: return emptyList()
        return listOf(Point2D.Double(b.lowerLeftX.toDouble(), b.lowerLeftY.toDouble()), Point2D.Double(b.upperRightX.toDouble(), b.upperRightY.toDouble()))
    }
}

/** A page imported as a form XObject, waiting to be wrapped as a form object. */
internal class XObj(val form: PDFormXObject)

/** Writes page objects as content stream operators, adding what they use to [res]. */
internal object ContentWriter {
    private fun n(v: Double) = String.format(Locale.ROOT, "%.4f", v).trimEnd('0').trimEnd('.').ifEmpty { "0" }
    private fun n(v: Float) = n(v.toDouble())

    private val blendNames = arrayOf(
        "Normal", "Multiply", "Screen", "Overlay", "Darken", "Lighten", "ColorDodge", "ColorBurn",
        "HardLight", "SoftLight", "Difference", "Exclusion", "Hue", "Saturation", "Color", "Luminosity"
    )

    fun blendName(value: Int): String = blendNames.getOrElse(value) { "Normal" }

    fun blendValue(name: String?): Int = if (name == null) 0 else blendNames.indexOf(name).let { if (it < 0) 16 else it }

    fun write(objects: List<PageObj>, res: PDResources): ByteArray {
        val sb = StringBuilder()
        for (o in objects) {
            sb.append("q\n")
            val m = o.matrix
            sb.append("${n(m[0])} ${n(m[1])} ${n(m[2])} ${n(m[3])} ${n(m[4])} ${n(m[5])} cm\n")
            // Alpha and blend mode need an ExtGState.
            val fa = o.fill?.get(3) ?: 255
            val sa = o.stroke?.get(3) ?: 255
            if (fa != 255 || sa != 255 || o.blend != 0) {
                val gs = PDExtendedGraphicsState()
                gs.nonStrokingAlphaConstant = fa / 255f
                gs.strokingAlphaConstant = sa / 255f
                gs.cosObject.setName(COSName.BM, blendName(o.blend))
                sb.append("/${res.add(gs).name} gs\n")
            }
            o.fill?.let { sb.append("${n(it[0] / 255.0)} ${n(it[1] / 255.0)} ${n(it[2] / 255.0)} rg\n") }
            o.stroke?.let { sb.append("${n(it[0] / 255.0)} ${n(it[1] / 255.0)} ${n(it[2] / 255.0)} RG\n") }
            when (o) {
                is PathObj -> {
                    sb.append("${n(o.strokeWidth)} w ${o.lineCap} J ${o.lineJoin} j\n")
                    var i = 0
                    while (i < o.segs.size) {
                        val s = o.segs[i]
                        when (s.type) {
                            2 -> sb.append("${n(s.x)} ${n(s.y)} m\n")
                            1 -> {
                                if (i + 2 < o.segs.size) {
                                    val s2 = o.segs[i + 1]; val s3 = o.segs[i + 2]
                                    sb.append("${n(s.x)} ${n(s.y)} ${n(s2.x)} ${n(s2.y)} ${n(s3.x)} ${n(s3.y)} c\n")
                                    i += 2
                                }
                            }
                            else -> sb.append("${n(s.x)} ${n(s.y)} l\n")
                        }
                        if (o.segs[i].close) sb.append("h\n")
                        i++
                    }
                    val f = o.fillMode
                    sb.append(
                        when {
                            f == 1 && o.stroked -> "B*"
                            f == 2 && o.stroked -> "B"
                            f == 1 -> "f*"
                            f == 2 -> "f"
                            o.stroked -> "S"
                            else -> "n"
                        }
                    ).append('\n')
                }
                is TextObj -> {
                    val font = o.font
                    if (font != null && o.text.isNotEmpty()) {
                        val hex = try { font.encode(o.text).joinToString("") { String.format("%02X", it) } } catch (e: Exception) { null }
                        if (hex != null) {
                            sb.append("BT /${res.add(font).name} ${n(o.fontSize)} Tf ${o.renderMode} Tr <$hex> Tj ET\n")
                        }
                    }
                }
                is ImageObj -> o.image?.let { sb.append("/${res.add(it).name} Do\n") }
                is FormObj -> sb.append("/${res.add(o.form).name} Do\n")
            }
            sb.append("Q\n")
        }
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** Appends [bytes] to the page content, the old content wrapped in q/Q so its state can't leak. */
    fun appendToPage(doc: PDDocument, page: PDPage, bytes: ByteArray) {
        fun stream(data: ByteArray): COSStream {
            val s = PDStream(doc)
            s.createOutputStream().use { it.write(data) }
            return s.cosObject
        }
        val arr = COSArray()
        when (val c = page.cosObject.getDictionaryObject(COSName.CONTENTS)) {
            is COSStream -> { arr.add(stream("q\n".toByteArray())); arr.add(c); arr.add(stream("Q\n".toByteArray())) }
            is COSArray -> { arr.add(stream("q\n".toByteArray())); arr.addAll(c); arr.add(stream("Q\n".toByteArray())) }
        }
        arr.add(stream(bytes))
        page.cosObject.setItem(COSName.CONTENTS, arr)
    }
}

/**
 * Reads the path and image objects of page content or of an annotation's appearance, in page
 * space, the way pdfium lists page objects (text is not listed).
 */
internal class ObjectCollector(private val doc: Doc, page: PDPage) :
    org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine(page) {
    val objects = mutableListOf<PageObj>()
    private var segs = mutableListOf<Seg>()
    private var current: Point2D? = null

    fun readPage(): List<PageObj> {
        processPage(page)
        return objects
    }

    fun readAnnotation(annot: PDAnnotation): List<PageObj> {
        val ap = annot.normalAppearanceStream ?: return objects
        // A blank page of the same size sets up the graphics state the appearance is read in.
        processPage(PDPage(page.mediaBox))
        processAnnotation(annot, ap)
        return objects
    }

    override fun appendRectangle(p0: Point2D, p1: Point2D, p2: Point2D, p3: Point2D) {
        moveTo(p0.x.toFloat(), p0.y.toFloat())
        lineTo(p1.x.toFloat(), p1.y.toFloat())
        lineTo(p2.x.toFloat(), p2.y.toFloat())
        lineTo(p3.x.toFloat(), p3.y.toFloat())
        closePath()
    }

    override fun drawImage(pdImage: org.apache.pdfbox.pdmodel.graphics.image.PDImage) {
        val img = ImageObj(doc)
        img.image = pdImage as? PDImageXObject
        val m = graphicsState.currentTransformationMatrix
        img.matrix = doubleArrayOf(
            m.scaleX.toDouble(), m.shearY.toDouble(), m.shearX.toDouble(), m.scaleY.toDouble(), m.translateX.toDouble(), m.translateY.toDouble()
        )
        objects.add(img)
    }

    override fun clip(windingRule: Int) {}

    override fun moveTo(x: Float, y: Float) {
        segs.add(Seg(2, x, y))
        current = Point2D.Float(x, y)
    }

    override fun lineTo(x: Float, y: Float) {
        segs.add(Seg(0, x, y))
        current = Point2D.Float(x, y)
    }

    override fun curveTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        segs.add(Seg(1, x1, y1)); segs.add(Seg(1, x2, y2)); segs.add(Seg(1, x3, y3))
        current = Point2D.Float(x3, y3)
    }

    override fun getCurrentPoint(): Point2D? = current

    override fun closePath() {
        segs.lastOrNull()?.close = true
    }

    override fun endPath() {
        segs = mutableListOf()
    }

    override fun strokePath() = emit(0, true)

    override fun fillPath(windingRule: Int) = emit(fillMode(windingRule), false)

    override fun fillAndStrokePath(windingRule: Int) = emit(fillMode(windingRule), true)

    override fun shadingFill(shadingName: COSName?) {}

    private fun fillMode(rule: Int) = if (rule == java.awt.geom.PathIterator.WIND_EVEN_ODD) 1 else 2

    private fun emit(fillMode: Int, stroked: Boolean) {
        if (segs.isEmpty()) return
        val gs = graphicsState
        val path = PathObj()
        path.segs.addAll(segs)
        path.fillMode = fillMode
        path.stroked = stroked
        path.strokeWidth = gs.lineWidth * gs.currentTransformationMatrix.scalingFactorX
        path.lineCap = gs.lineCap
        path.lineJoin = gs.lineJoin
        path.blend = ContentWriter.blendValue(gs.blendMode.cosName?.name)
        if (fillMode != 0) path.fill = rgba(gs.nonStrokingColor.toRGB(), gs.nonStrokeAlphaConstant)
        if (stroked) path.stroke = rgba(gs.strokingColor.toRGB(), gs.alphaConstant)
        objects.add(path)
        segs = mutableListOf()
    }

    private fun rgba(rgb: Int, alpha: Double) =
        intArrayOf(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF, (alpha * 255).toInt())
}
