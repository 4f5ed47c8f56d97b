/*
 * Wraps one native annotation handle and forwards reads and writes to PdfLibrary, rebuilding the
 * normal appearance stream after most successful changes. The strategy for that rebuild lives in
 * generateAPMethod: it is restored in the constructor from the "DLLB_APType" string value and
 * written back whenever it changes. regenerateNormalAP dispatches on it: CPP asks native code to
 * regenerate, NATIVE redraws a free-text box on an Android Canvas into a one-page PDF and imports
 * it as a form object, and ICON leaves an imported icon untouched. Setters trigger the rebuild
 * only through regenerateAPIfNeeded, which checks updateAPOnFieldChange; after close the handle is
 * 0.
 */
package com.belvirix.androidpdfium

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.belvirix.androidpdfium.util.Color
import com.belvirix.androidpdfium.util.PointF
import com.belvirix.androidpdfium.util.QuadPoints
import com.belvirix.androidpdfium.util.Rect
import com.belvirix.androidpdfium.util.Size
import com.belvirix.androidpdfium.util.StringSupport

/**
 * Instances come only from the internal constructor, so module code that already owns a native
 * annotation pointer creates them, as getPopup and getLinkedAnnot do.
 */
class PdfAnnotation {
  /**
   * Passed to the instance's native calls and read by setPopup on another instance; close resets
   * it to 0.
   */
  internal var annotPtr: Long = 0L
    private set

  private val document: PdfDocument

  /**
   * Chooses how regenerateNormalAP rebuilds the appearance and which setters refuse to act
   * (setRotation and setAPContentRect under ICON, setFont outside CPP, setAppearanceFont outside
   * NATIVE).
   */
  private var generateAPMethod: APType = APType.CPP

  private var created = false

  /**
   * Loaded only for FREETEXT annotations and replaced by setAppearanceFont; createTypeface reads
   * it when drawing the canvas appearance.
   */
  private var apFont: PdfAnnotationFont? = null

  /**
   * When false, setters change the annotation's fields but leave the appearance stale until
   * regenerateNormalAP is called explicitly.
   */
  var updateAPOnFieldChange = true

  companion object {

    fun isSupportedSubtype(subtype: PdfAnnotationSubTypes): Boolean {
      return PdfLibrary.nativeAnnotIsSupportedSubtype(subtype.value)
    }

    fun isObjectSupportedSubtype(subtype: PdfAnnotationSubTypes): Boolean {
      return PdfLibrary.nativeAnnotIsObjectSupportedSubtype(subtype.value)
    }

  }

  /**
   * The fields are assigned before getStringValue because that call reads annotPtr; a missing or
   * empty "DLLB_APType" falls back to CPP.
   */
  internal constructor(document: PdfDocument, annotPtr: Long, created: Boolean = false, updateAPOnFieldChange: Boolean = true) {
    this.updateAPOnFieldChange = updateAPOnFieldChange
    this.document = document
    this.annotPtr = annotPtr
    this.created = created
    val apTypeStr = this.getStringValue("DLLB_APType")

    generateAPMethod = if (apTypeStr == null || apTypeStr.isEmpty()) {
      APType.CPP
    } else {
      APType.getByValue(apTypeStr)
    }
    if (this.getSubtype() == PdfAnnotationSubTypes.FREETEXT) {
      this.apFont = loadSavedFont()
    }
  }

  /**
   * Later calls on this instance pass a 0 handle to native code.
   */
  fun close() {
    PdfLibrary.nativeCloseAnnot(annotPtr)
    annotPtr = 0L
  }

  fun getSubtype(): PdfAnnotationSubTypes {
    return PdfAnnotationSubTypes.getByValue(PdfLibrary.nativeAnnotGetSubtype(annotPtr))
  }

  fun getPageRotation(): PdfRotation {
    return PdfRotation.getByValue(PdfLibrary.nativeAnnotGetPageRotation(annotPtr))
  }

  fun setRect(rect: Rect): Boolean {
    // For ICON the bounding box is updated and the icon moved to the new lower-left corner, e.g. a
    // rect with left 100 and bottom 200 puts it at (100, 200); NATIVE only updates the box, since
    // its redraw reads the content rect anyway.
    if (PdfLibrary.nativeAnnotSetRect(annotPtr, rect) != false) {
      // Update any appearance streams to match the new annot rect
      if (generateAPMethod == APType.ICON) {
        PdfLibrary.nativeUpdateAPBBox(annotPtr)
        this.moveFormTo(rect.left, rect.bottom)
      } else if (generateAPMethod == APType.NATIVE) {
        PdfLibrary.nativeUpdateAPBBox(annotPtr)
      }
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun getRect(rect: Rect) : Boolean {
    return PdfLibrary.nativeAnnotGetRect(annotPtr, rect)
  }

  fun getBlendMode() : PdfBlendMode {
    return PdfBlendMode.getByValue(PdfLibrary.nativeAnnotGetBlendModeType(annotPtr))
  }
  fun setBlendMode(blendMode: PdfBlendMode) : Boolean {
    if (PdfLibrary.nativeAnnotSetBlendModeType(annotPtr, blendMode.value)) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun getIconColor(): Color? {
    return this.getColor(PdfAnnotationColorTypes.Color)
  }

  fun setIconColor(color: Color): Boolean {
    // The && short-circuits, so setColor, with its appearance rebuild, runs only after the native
    // icon colour write succeeds.
    return (
            PdfLibrary.nativeSetIconColor(annotPtr, color.r, color.g, color.b, color.a) != false
            && this.setColor(PdfAnnotationColorTypes.Color, color)
    )
  }

  /**
   * A custom font wins outright; otherwise the bold and italic flags are OR-ed, so a bold italic
   * font gives Typeface.BOLD or Typeface.ITALIC, which equals Typeface.BOLD_ITALIC. Without apFont
   * the default typeface is used.
   */
  @SuppressLint("WrongConstant")
  internal fun createTypeface(): Typeface {

    val font = this.apFont ?: return Typeface.DEFAULT

    val fontObj = font.customFont
    if (fontObj != null) {
      return fontObj
    }
    var style: Int = Typeface.NORMAL
    if (font.isBold) {
      style = style or Typeface.BOLD
    }
    if (font.isItalic) {
      style = style or Typeface.ITALIC
    }
    return Typeface.create(font.family, style)
  }

  private fun getContentRect(): Rect {
    // The all-zero fallback gives a zero size, which makes createCanvasAP stop at its size check.
    return PdfLibrary.nativeAnnotGetContentRect(annotPtr) ?: Rect(0f, 0f, 0f, 0f)
  }

  /**
   * Maps the alignment read from "Q" to StaticLayout alignment; LEFT and any other value become
   * ALIGN_NORMAL.
   */
  internal fun getLayoutAlign(): Layout.Alignment {
    when (this.getTextAlignment()) {
      PdfTextAlign.RIGHT ->  {
        return Layout.Alignment.ALIGN_OPPOSITE
      }
      PdfTextAlign.CENTER ->  {
        return Layout.Alignment.ALIGN_CENTER
      }
      else ->  {
        return Layout.Alignment.ALIGN_NORMAL
      }
    }
  }

  private fun loadSavedFont(): PdfAnnotationFont? {
    return PdfLibrary.nativeGetFontInfo(this.annotPtr)
  }

  /**
   * Only FREETEXT reacts. Enabling redraws at once, and createCanvasAP persists NATIVE; disabling
   * persists CPP through setStringValue, whose default rebuild then goes to native regeneration.
   */
  fun enableNativeAppearance(enabled: Boolean) {
    if (this.getSubtype() != PdfAnnotationSubTypes.FREETEXT) {
      return
    }
    if (enabled) {
      generateAPMethod = APType.NATIVE
      this.regenerateFormAP()
    } else {
      generateAPMethod = APType.CPP
      this.setStringValue("DLLB_APType", generateAPMethod.value)
    }
  }

  fun isNativeAppearanceEnabled(): Boolean {
    return (generateAPMethod == APType.NATIVE)
  }

  /**
   * Removes the current normal appearance, renders drawFn into a one-page PDF of the content-rect
   * size, imports page 0 of it as a form object into this document, appends it and moves it into
   * place. Size uses PDF's upward y axis: left 10, bottom 20, right 110, top 70 gives 100 x 50,
   * swapped to 50 x 100 on pages rotated 90 or 270.
   */
  private fun createCanvasAP(drawFn: (Canvas, android.graphics.Rect) -> Unit): Boolean {
    if (removeAP(PdfAnnotationAppearanceModes.NORMAL) == false) {
      return false
    }

    val contentRect = this.getContentRect()
    var size = Size(contentRect.right - contentRect.left, contentRect.top - contentRect.bottom)
    if (size.height <= 0 || size.width <= 0) {
      return false
    }

    val pageRotation = this.getPageRotation()
    if (pageRotation == PdfRotation.ROTATION_270 || pageRotation == PdfRotation.ROTATION_90) {
      val rw = size.height
      size.height = size.width
      size.width = rw
    }

    val formAsByteArray = PdfDocument.createPdfAsByteArray(size, pageRotation, drawFn)

    val xObject = PdfLibrary.nativeLoadMemoryDocument(formAsByteArray)
    if (xObject == 0L) {
      return false
    }

    val formObjPtr = PdfLibrary.nativeLoadFormFromDocument(document.pointer, xObject, 0)
    if (formObjPtr == 0L) {
      return false
    }

    val formObj = PdfPageObject(formObjPtr)
    if (this.appendObject(formObj) == false) {
      return false
    }

    // A form already at the origin is not moved; otherwise it is shifted to the content rect's
    // lower-left corner.
    if ((contentRect.left != 0f || contentRect.bottom != 0f)
      && this.moveFormTo(contentRect.left, contentRect.bottom) == false) {
      return false
    }

    generateAPMethod = APType.NATIVE
    // Skipping the rebuild here avoids a loop: regenerateAPIfNeeded would reach
    // regenerateNormalAP, then regenerateFormAP and this method again.
    return this.setStringValue("DLLB_APType", generateAPMethod.value, false)  // does not call regenerateAPIfNeeded
  }

  /**
   * After a successful canvas redraw it calls the native fallback generation and returns true
   * whatever that call does; other subtypes return false.
   */
  private fun regenerateFormAP(): Boolean {
    // Does not consider any fallback amongst APTypes
    if (this.getSubtype() == PdfAnnotationSubTypes.FREETEXT) {
      if (this.createFreeTextAP() == false) {
        return false
      }
      PdfLibrary.nativeAnnotGenerateAPFallback(annotPtr)
      return true
    }
    return false
  }

  fun setFormattedContents(content: String, styleString: String): Boolean {
    // Writes "RC" through setStringValue, so the appearance may rebuild; content "Hi" with style
    // "color:red" stores <span style="color:red">Hi</span>.
    return this.setStringValue("RC", "<span style=\"" + styleString + "\">" + content + "</span>")
  }

  fun getObjectCount(): Int {
    return PdfLibrary.nativeAnnotGetObjectCount(annotPtr)
  }

  /**
   * A zero pointer from native code yields null; otherwise the wrapper subclass follows the native
   * object type.
   */
  fun getObject(index: Int): PdfPageObject? {
    val pageObjPtr = PdfLibrary.nativeAnnotGetObject(annotPtr, index)
    if (pageObjPtr != 0L) {
      val objType = PdfPageObjectTypes.getByValue(PdfLibrary.nativePageObjectGetType(pageObjPtr))
      return when (objType) {
        PdfPageObjectTypes.UNKNOWN -> {
          PdfPageObject(pageObjPtr)
        }
        PdfPageObjectTypes.TEXT -> {
          PdfTextObject(pageObjPtr)
        }
        PdfPageObjectTypes.PATH -> {
          PdfPathObject(pageObjPtr)
        }
        PdfPageObjectTypes.IMAGE -> {
          PdfImageObject(pageObjPtr)
        }
        PdfPageObjectTypes.SHADING -> {
          PdfShadingObject(pageObjPtr)
        }
        PdfPageObjectTypes.FORM -> {
          PdfFormObject(pageObjPtr)
        }
      }
    }
    return null
  }

  fun appendObject(pageObject: PdfPageObject): Boolean {
    return PdfLibrary.nativeAnnotAppendObject(annotPtr, pageObject)
  }

  fun updateObject(pageObject: PdfPageObject): Boolean {
    return PdfLibrary.nativeAnnotUpdateObject(annotPtr, pageObject)
  }

  fun removeObject(index: Int): Boolean {
    return PdfLibrary.nativeAnnotRemoveObject(annotPtr, index)
  }

  fun getAP(appearanceMode: PdfAnnotationAppearanceModes): String? {
    return PdfLibrary.nativeAnnotGetAP(annotPtr, appearanceMode.value)
  }

  fun getAPContentRect(): Rect? {
    return PdfLibrary.nativeAnnotGetAPContentRect(annotPtr)
  }

  fun setAP(appearanceMode: PdfAnnotationAppearanceModes, value: String): Boolean {
    return PdfLibrary.nativeAnnotSetAP(annotPtr, appearanceMode.value, StringSupport.toUTF16NullTerminated(value))
  }

  fun setAPContentRect(contentRect: Rect?): Boolean {
    // ICON appearances are not resized here, so the call returns false without touching the native
    // content rect.
    if (generateAPMethod == APType.ICON) { // User should regenerate ICON Aps
      return false
    }
    if (PdfLibrary.nativeAnnotSetAPContentRect(annotPtr, contentRect) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun getRotation(): Float {
    return PdfLibrary.nativeAnnotGetAPRotation(annotPtr)
  }

  fun setRotation(rotation: Float): Boolean {
    // Same ICON refusal as setAPContentRect.
    if (generateAPMethod == APType.ICON) { // User should regenerate ICON APs
      return false
    }
    if (PdfLibrary.nativeAnnotSetAPRotation(annotPtr, rotation) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun hasIcon(): Boolean {
    return (generateAPMethod == APType.ICON)
  }

  /**
   * The icon is imported from sourceDoc into this document after the old normal appearance is
   * removed, then placed at the annotation rect's lower-left corner (the full rect, not the
   * content rect). Colour falls back from the argument to the current "C" colour to opaque black.
   */
  fun setIconFromDocument(sourceDoc: PdfDocument, iconIndex: Int = 0, iconSize: Float = 20f,
                     color: Color? = null): Boolean {
    if (removeAP(PdfAnnotationAppearanceModes.NORMAL) == false) {
      return false
    }

    val icon = PdfLibrary.nativeLoadIconFromDocument(this.document.pointer, sourceDoc.pointer, iconIndex, iconSize)
    if (icon == 0L) {
      return false
    }
    if (this.appendObject(PdfPageObject(icon)) == false) {
      return false
    }

    val contentRect = Rect(0f, 0f, 0f, 0f)
    this.getRect(contentRect)
    if ((contentRect.left != 0f || contentRect.bottom != 0f)
        && moveFormTo(contentRect.left, contentRect.bottom) == false) {
      return false
    }

    val finalColor = (color ?: this.getIconColor() ?: Color(0, 0, 0, 255))
    // Set before setIconColor so that its setColor rebuild sees ICON and returns without replacing
    // the icon.
    generateAPMethod = APType.ICON
    return this.setIconColor(finalColor) && this.setStringValue("DLLB_APType", generateAPMethod.value)
  }

  /**
   * Returns true at once when no icon is set. Switching to CPP before removeAP makes that removal
   * run with the NATIVE flag off, and the final call rebuilds through native regeneration even
   * when updateAPOnFieldChange is false.
   */
  fun removeIcon(): Boolean {
    if (generateAPMethod != APType.ICON) {
      return true
    }
    generateAPMethod = APType.CPP
    return (
            this.removeAP(PdfAnnotationAppearanceModes.NORMAL)
            && this.setStringValue("DLLB_APType", generateAPMethod.value)
            && this.regenerateNormalAP()
    )
  }

  fun getColor(type: PdfAnnotationColorTypes): Color? {
    return PdfLibrary.nativeAnnotGetColor(annotPtr, type.value)
  }

  fun setColor(type: PdfAnnotationColorTypes, color: Color): Boolean {
    if (PdfLibrary.nativeAnnotSetColor(annotPtr, type.value, color.r, color.g, color.b, color.a) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  /**
   * "CA" is stored from 0 to 1 and read back scaled, e.g. 0.5 gives 127.5, truncated to 127; a
   * default of 1 reads as 255.
   */
  val alpha: Int get() {
    return (this.getNumberValue("CA", 1f) * 255).toInt()
  }

  /**
   * Stores alpha / 255, e.g. 128 becomes about 0.502. For ICON and NATIVE the result of the native
   * alpha patch on the appearance becomes the return value.
   */
  fun setAlpha(alpha: Int): Boolean {
    if (this.setNumberValue("CA", alpha / 255f) == false) {
      return false
    }
    if (this.generateAPMethod == APType.ICON || this.generateAPMethod == APType.NATIVE) {
      return PdfLibrary.nativeSetAlphaInAP(annotPtr, alpha)
    }
    return true
  }

  /**
   * Reads the mirror value that setLineLeading writes; 0 when absent.
   */
  val lineLeading: Float get() {
    return this.getNumberValue("DLLB_LineLeading")
  }

  /**
   * The mirror is written without a rebuild so that the appearance is rebuilt once, after both
   * writes.
   */
  fun setLineLeading(lineLeading: Float): Boolean {
    if (PdfLibrary.nativeAnnotSetLineLeading(annotPtr, lineLeading)) {
      this.setNumberValue("DLLB_LineLeading", lineLeading, false)
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  val appearanceFont: PdfAnnotationFont? get() {
    return this.apFont
  }

  /**
   * Only NATIVE accepts a font. A null family is sent as "Helvetica", bold as weight 700 and
   * otherwise 400. The redraw calls regenerateFormAP directly, ignoring updateAPOnFieldChange, and
   * the return value reflects only the native font write.
   */
  fun setAppearanceFont(font: PdfAnnotationFont): Boolean {
    if (generateAPMethod == APType.NATIVE) {
      if (PdfLibrary.nativeAnnotSetFontInfo(annotPtr, font.family ?: "Helvetica", font.isItalic, if (font.isBold) 700 else 400) != false) {
        this.apFont = font
        regenerateFormAP()
        return true
      }
    }
    return false
  }

  val textColor: Color? get() {
    return PdfLibrary.nativeAnnotGetTextColor(annotPtr)
  }

  fun setTextColor(color: Color): Boolean {
    // Only red, green and blue are passed, so the alpha of color is not stored here.
    if (PdfLibrary.nativeAnnotSetTextColor(annotPtr, color.r, color.g, color.b) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  val textFontSize: Float get() {
    return PdfLibrary.nativeAnnotGetTextFontSize(annotPtr)
  }

  fun setTextFontSize(fontSize: Float): Boolean {
    if (PdfLibrary.nativeAnnotSetTextFontSize(annotPtr, fontSize) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun getLineWidth(): Float {
    return PdfLibrary.nativeAnnotGetLineWidth(annotPtr)
  }

  fun setLineWidth(lineWidth: Float): Boolean {
    if (PdfLibrary.nativeAnnotSetLineWidth(annotPtr, lineWidth) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun appendAttachmentPoints(quad_points: QuadPoints): Boolean {
    if (PdfLibrary.nativeAnnotAppendAttachmentPoints(annotPtr, quad_points) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun setAttachmentPoints(index: Long, quad_points: QuadPoints): Boolean {
    if (PdfLibrary.nativeAnnotSetAttachmentPoints(annotPtr, index, quad_points) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun getAttachmentPoints(index: Long): QuadPoints? {
    return PdfLibrary.nativeAnnotGetAttachmentPoints(annotPtr, index)
  }

  fun hasAttachmentPoints(): Boolean {
    return PdfLibrary.nativeAnnotHasAttachmentPoints(annotPtr)
  }

  fun getAttachmentPointsCount(): Long {
    return PdfLibrary.nativeAnnotCountAttachmentPoints(annotPtr)
  }

  fun getFlags(): Int {
    return PdfLibrary.nativeAnnotGetFlags(annotPtr)
  }

  fun setFlags(flags: Int): Boolean {
    return PdfLibrary.nativeAnnotSetFlags(annotPtr, flags)
  }

  fun setLineCap(lineCap: PdfLineCaps): Boolean {
    if (PdfLibrary.nativeAnnotSetLineCap(annotPtr, lineCap.value)) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun setLineJoin(lineJoin: PdfLineJoins): Boolean {
    if (PdfLibrary.nativeAnnotSetLineJoin(annotPtr, lineJoin.value)) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun getDashArray(): IntArray? {
    return PdfLibrary.nativeAnnotGetDashArray(annotPtr)
  }

  fun setDashArray(dashArray: IntArray): Boolean {
    if (PdfLibrary.nativeAnnotSetDashArray(annotPtr, dashArray) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun getBorderStyle(): PdfAnnotationBorderStyle {
    val borderStyle = PdfLibrary.nativeAnnotGetBorderStyle(annotPtr)
    if (borderStyle == null || borderStyle.isEmpty()) {
      return PdfAnnotationBorderStyle.SOLID
    }
    return PdfAnnotationBorderStyle.getByValue(borderStyle)
  }

  fun setBorderStyle(style: PdfAnnotationBorderStyle): Boolean {
    if (PdfLibrary.nativeAnnotSetBorderStyle(annotPtr, style.value)) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  /**
   * "Q" reads 0 when absent, giving LEFT; 1 gives CENTER, 2 gives RIGHT, and any other value also
   * gives LEFT.
   */
  fun getTextAlignment(): PdfTextAlign {
    val number = this.getNumberValue("Q")
    if (number == 1f) {
      return PdfTextAlign.CENTER
    } else if (number == 2f) {
      return PdfTextAlign.RIGHT
    } else {
      return PdfTextAlign.LEFT
    }
  }

  fun setTextAlignment(alignment: PdfTextAlign): Boolean {
    if (PdfLibrary.nativeAnnotSetTextAlignment(annotPtr, alignment.number)) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  /**
   * Each stroke arrives as a flat array x0, y0, x1, y1, and so on, e.g. [1, 2, 3, 4] becomes (1,
   * 2) and (3, 4); null strokes are dropped.
   */
  fun getInkList(): List<List<PointF>>? {
    val inkList = PdfLibrary.nativeAnnotGetInkList(annotPtr)
    return inkList?.filterNotNull()?.map {
      val points = ArrayList<PointF>()
      for (i in 0..it.size - 1 step 2) {
        points.add(PointF(it[i], it[i + 1]))
      }
      return@map points
    }
  }

  /**
   * The reverse of getInkList: each stroke is flattened to alternating x and y floats, one array
   * per stroke.
   */
  fun setInkList(inkList: List<List<PointF>>): Boolean {
    val nativeInk = inkList.map {
      val coords = ArrayList<Float>()
      it.forEach { point ->
        coords.add(point.x)
        coords.add(point.y)
      }
      return@map coords.toFloatArray()
    }.toTypedArray()
    if (PdfLibrary.nativeAnnotSetInkList(annotPtr, nativeInk) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun getLineCoordinates(): List<PointF>? {
    val coordinates = PdfLibrary.nativeAnnotGetLineCoordinates(annotPtr) ?: return null
    // The first four values are the start and end points.
    return listOf(PointF(coordinates[0], coordinates[1]), PointF(coordinates[2], coordinates[3]))
  }

  fun setLineCoordinates(from: PointF, to: PointF): Boolean {
    if (PdfLibrary.nativeAnnotSetLineCoordinates(annotPtr, floatArrayOf(from.x, from.y, to.x, to.y)) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  /**
   * Pairs a flat x, y array into points, as getInkList does for one stroke.
   */
  fun getVertices(): List<PointF>? {
    val list = PdfLibrary.nativeAnnotGetVertices(annotPtr) ?: return null

    val points = ArrayList<PointF>()
    for (i in 0..list.size - 1 step 2) {
      points.add(PointF(list[i], list[i + 1]))
    }
    return points
  }

  fun setVertices(vertices: List<PointF>): Boolean {
    val list = ArrayList<Float>()
    vertices.forEach{
      list.add(it.x)
      list.add(it.y)
    }

    if (PdfLibrary.nativeAnnotSetVertices(this.annotPtr, list.toFloatArray()) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun setAction(action: PdfAction): Boolean {
    // The document pointer is passed with the action, since the action belongs to this document.
    return PdfLibrary.nativeAnnotSetAction(this.annotPtr, this.document.pointer, action.pointer)
  }

  fun getAction(): PdfAction? {
    val action = PdfLibrary.nativeAnnotGetAction(annotPtr)
    if (action == 0L) {
      return null
    }
    // createAction chooses the action subclass; getURL relies on this to recognise PdfUrlAction.
    return PdfAction.createAction(this.document, action)
  }

  fun getURL(): String? {
    val action = this.getAction()
    if (action !is PdfUrlAction) {
      return null
    }
    return action.url
  }

  fun getPopup(): PdfAnnotation? {
    // The local annotPtr shadows the field. Each call builds a new wrapper, whose constructor
    // makes its own native reads and uses updateAPOnFieldChange = true.
    val annotPtr = PdfLibrary.nativeAnnotGetPopup(annotPtr)
    if (annotPtr == 0L) {
      return null
    }
    return PdfAnnotation(this.document, annotPtr)
  }

  fun setPopup(popup: PdfAnnotation): Boolean {
    return PdfLibrary.nativeAnnotSetPopup(annotPtr, popup.annotPtr)
  }

  fun removePopup(): Boolean {
    return PdfLibrary.nativeAnnotRemovePopup(annotPtr)
  }

  fun getDestination(): PdfDestination? {
    val dest = PdfLibrary.nativeAnnotGetDest(this.document.pointer, this.annotPtr)
    if (dest == 0.toLong()) {
      return null
    }
    return PdfDestination(document = this.document, pointer = dest)
  }

  fun getStringValue(key: String): String? {
    return PdfLibrary.nativeAnnotGetStringValue(annotPtr, key)
  }

  /**
   * The value is converted to null-terminated UTF-16 for native code. Passing regenerateAP = false
   * lets internal code record "DLLB_APType" while an appearance is being built.
   */
  fun setStringValue(key: String, value: String, regenerateAP: Boolean = true): Boolean {
    if (PdfLibrary.nativeAnnotSetStringValue(annotPtr, key, StringSupport.toUTF16NullTerminated(value)) != false) {
      if (regenerateAP) {
        regenerateAPIfNeeded()
      }
      return true
    }
    else {
      return false
    }
  }

  fun removeValue(key: String): Boolean {
    return PdfLibrary.nativeAnnotRemoveValue(this.document.pointer, this.annotPtr, key)
  }

  /**
   * default is passed to native code; alpha and createFreeTextAP pass 1 for "CA" so it reads as
   * fully opaque.
   */
  fun getNumberValue(key: String, default: Float = 0f): Float {
    return PdfLibrary.nativeAnnotGetNumberValue(annotPtr, key, default)
  }

  /** Whole-number values (the app's object type codes) are stored as PDF numbers too. */
  fun setNumberValue(key: String, value: Int): Boolean = setNumberValue(key, value.toFloat())

  /**
   * The Float overload is the one that may rebuild the appearance; setLineLeading passes false to
   * avoid a second rebuild.
   */
  fun setNumberValue(key: String, value: Float, regenerateAP: Boolean = true): Boolean {
    if (PdfLibrary.nativeAnnotSetNumberValue(annotPtr, key, value) != false) {
      if (regenerateAP) {
        regenerateAPIfNeeded()
      }
      return true
    }
    else {
      return false
    }
  }

  /**
   * Unlike the string and number setters, the int and bool setters below never rebuild the
   * appearance.
   */
  fun getIntValue(key: String): Int {
    return PdfLibrary.nativeAnnotGetIntValue(annotPtr, key)
  }

  fun setIntValue(key: String, value: Int): Boolean {
    return PdfLibrary.nativeAnnotSetIntValue(annotPtr, key, value)
  }

  fun getBoolValue(key: String): Boolean {
    return PdfLibrary.nativeAnnotGetBoolValue(annotPtr, key)
  }

  fun setBoolValue(key: String, value: Boolean): Boolean {
    return PdfLibrary.nativeAnnotSetBoolValue(annotPtr, key, value)
  }

  fun getValueType(key: String): PdfObjectTypes {
    return PdfObjectTypes.getByValue(PdfLibrary.nativeAnnotGetValueType(annotPtr, key))
  }

  /**
   * Returns a new wrapper for a non-zero pointer, built like getPopup's.
   */
  fun getLinkedAnnot(key: String): PdfAnnotation? {
    val annot = PdfLibrary.nativeAnnotGetLinkedAnnot(annotPtr, key)
    if (annot != 0.toLong()) {
      return PdfAnnotation(this.document, annot)
    }
    return null
  }

  /**
   * The document pointer is passed as well as the annotation.
   */
  fun setBinaryValue(key: String, value: ByteArray): Boolean {
    return PdfLibrary.nativeAnnotSetBinaryValue(this.document.pointer, this.annotPtr, key, value)
  }

  fun getBinaryValue(key: String): ByteArray? {
    return PdfLibrary.nativeAnnotGetBinaryValue(annotPtr, key)
  }

  fun getFont(): PdfFont? {
    val font = PdfLibrary.nativeAnnotGetFont(annotPtr)
    if (font == 0.toLong()) {
      return null
    }
    return PdfFont(font)
  }

  /**
   * Only CPP appearances accept a PdfFont; NATIVE draws with apFont instead.
   */
  fun setFont(font: PdfFont): Boolean {
    if (generateAPMethod != APType.CPP) {
      return false
    }
    if (PdfLibrary.nativeAnnotSetFont(annotPtr, font.fontPtr) != false) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun setStandardFont(fontName: String): Boolean {
    if (PdfLibrary.nativeAnnotSetStandardFont(annotPtr, fontName)) {
      regenerateAPIfNeeded()
      return true
    }
    return false
  }

  fun getContents(): String? {
    return this.getStringValue("Contents")
  }

  fun setContents(content: String): Boolean {
    return this.setStringValue("Contents", content)
  }

  /**
   * The single gate between field setters and appearance rebuilds.
   */
  private fun regenerateAPIfNeeded() {
    if (this.updateAPOnFieldChange) {
      this.regenerateNormalAP()
    }
  }

  /**
   * ICON reports success without redrawing; NATIVE redraws the canvas form, which only FREETEXT
   * supports; CPP hands regeneration to native code.
   */
  fun regenerateNormalAP(): Boolean {
    // Does not consider any fallback amongst APTypes
    if (generateAPMethod == APType.ICON) {
      // It can't regenerate its appearance itself
      return true
    } else if (generateAPMethod == APType.NATIVE) {
      return this.regenerateFormAP()
    };
    return PdfLibrary.nativeAnnotRegenerateAP(annotPtr)
  }

  private fun removeAP(mode: PdfAnnotationAppearanceModes) : Boolean {
    // Native code is told whether the appearance being removed was canvas-built.
    return PdfLibrary.nativeAnnotRemoveAP(annotPtr, mode.value, generateAPMethod == APType.NATIVE)
  }

  private fun moveFormTo(x: Float, y: Float) : Boolean {
    // Shared by canvas forms and icons; it moves the appended form object to (x, y) in page space.
    return PdfLibrary.nativeMoveIconTo(annotPtr, x, y)
  }

  /**
   * Reads the border width (1 when absent) and contents before drawing; empty contents still get
   * background and border.
   */
  private fun createFreeTextAP() : Boolean {
    if (this.getSubtype() != PdfAnnotationSubTypes.FREETEXT) {
      return false
    }

    val borderWidth = PdfLibrary.nativeAnnotGetLineWidth(annotPtr, 1f)
    val contents = this.getStringValue("Contents") ?: ""

    return this.createCanvasAP { c: Canvas, r: android.graphics.Rect ->

      val strokeRadius = (borderWidth / 2).toInt()
      val rect = android.graphics.Rect(strokeRadius, strokeRadius, r.right - strokeRadius, r.bottom - strokeRadius)

      // The background is filled only when a "C" colour exists, using the "CA" alpha.
      val backgroundColor = if (this.hasKey("C")) this.getColor(PdfAnnotationColorTypes.Color) else null
      val alpha = (this.getNumberValue("CA", 1f) * 255).toInt()
      if (backgroundColor != null) {
        val paint = Paint()
        paint.color = android.graphics.Color.argb(alpha, backgroundColor.r, backgroundColor.g, backgroundColor.b)
        paint.style = Paint.Style.FILL
        c.drawRect(rect, paint)
      }

      if (borderWidth > 0f) {
        val pathEffect: DashPathEffect?
        val dashArray = this.getDashArray()
        // A single dash length is repeated, e.g. [3] becomes [3, 3], because DashPathEffect needs
        // at least two intervals; the border is black with the annotation's alpha.
        if (this.getBorderStyle() == PdfAnnotationBorderStyle.DASHED && dashArray != null && dashArray.isNotEmpty()) {
          var dashesAndGaps = dashArray
          if (dashArray!!.size == 1) {
            dashesAndGaps = dashArray.plus(dashArray[0])
          }
          val paint = Paint()
          paint.color = android.graphics.Color.argb(alpha, 0, 0, 0)
          paint.style = Paint.Style.STROKE
          paint.strokeWidth = borderWidth
          pathEffect = DashPathEffect(dashesAndGaps.map { it.toFloat() }.toFloatArray(), 0f)
          paint.pathEffect = pathEffect
          c.drawRect(rect, paint)
        } else {
          val paint = Paint()
          paint.color = android.graphics.Color.argb(alpha, 0, 0, 0)
          paint.style = Paint.Style.STROKE
          paint.strokeWidth = borderWidth
          c.drawRect(rect, paint)
        }
      }

      run {
        if (contents.isNotEmpty()) {
          // Text sits twice the stroke radius inside the inset box, e.g. border 3 gives 2 on each
          // side, so the layout width is rect.width() - 4.
          val textBorder = strokeRadius * 2
          val textColor = (this.textColor ?: Color(0, 0, 0, 255))
          val paint = TextPaint()
          paint.color = android.graphics.Color.argb(alpha, textColor.r, textColor.g, textColor.b)
          paint.textSize = this.textFontSize
          paint.isAntiAlias = true
          paint.typeface = this.createTypeface()
          // lineLeading is extra spacing added between lines, with the multiplier kept at 1.
          val layout = StaticLayout.Builder.obtain(contents, 0, contents.length, paint, rect.width() - textBorder * 2)
            .setAlignment(this.getLayoutAlign())
            .setLineSpacing(this.lineLeading, 1f)
            .build()

          // save and restore keep the translation from applying to anything drawn afterwards.
          c.save()
          c.translate(rect.left.toFloat() + textBorder, rect.top.toFloat() + textBorder)
          layout.draw(c)
          c.restore()
        }
      }
      PdfLibrary.nativeSetAlphaInAP(annotPtr, alpha)
    }
  }

  /**
   * Used by createFreeTextAP to decide whether a background colour is present.
   */
  fun hasKey(key: String): Boolean {
    return PdfLibrary.nativeAnnotHasKey(annotPtr, key)
  }
}
