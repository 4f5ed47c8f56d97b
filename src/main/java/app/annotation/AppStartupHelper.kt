/*
 * Writes a document page's stored annotations into a PDF page during export, and builds the
 * exported file's outline and bookmarks. exportDocument locks the document key, walks the PDF's
 * pages, and hands each page matched to a selected page to exportPageWithCanvas. That method runs
 * exportPage directly, or inside a canvas callback when flattening is requested. exportPage strips
 * existing annotation subtypes, may stamp a watermark, then draws each stored object through one
 * helper per model type. Every helper builds an AnnotationBase item, gives it weak references to
 * the document and page, and calls draw; goto targets of links, outlines and bookmarks are all
 * mapped to positions in the selected page key list.
 */
package app.annotation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.Log
import android.util.SizeF
import androidx.appcompat.app.u_2
import annotation.DrawingShape
import annotation.InkAnnotation as InkAnnotationModel
import annotation.LinkAnnotation as LinkAnnotationModel
import app.annotation.LinkAnnotation as LinkItem
import app.annotation.InkShape as CurveShapeLine
import app.document.core.DocumentManager
import annotation.Shape
import annotation.StickyNote
import annotation.TextBox
import bookmark.Bookmark
import bookmark.Outline
import androidx.collection.ArrayMap
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfBookmark
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfFlattenFlags
import com.belvirix.androidpdfium.PdfFont
import com.belvirix.androidpdfium.PdfGoToAction
import com.belvirix.androidpdfium.PdfPage
import com.belvirix.androidpdfium.PdfRotation
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Color
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import app.config.ViewBase
import core.AppStrings
import tordadex.ImageCache
import app.drawing.model.ActionType
import app.drawing.model.AnnotationType
import app.drawing.model.FigureType
import app.drawing.model.PenType
import app.drawing.model.ShapeType
import app.drawing.model.StoragePaths
import app.render.RootRenderNode
import app.pdf.session.FileHelper as DocumentKeyLock
import app.pdf.session.PdfDocumentSession
import app.pdf.settings.AnnotationFilters
import app.pdf.settings.AppSettings
import geometry.FileStorage.BitmapDecoder as PathUtils
import task.ExportTask
import java.lang.ref.WeakReference

/**
 * Holds no per-export state apart from fontCache, so every method works only from its arguments
 * and the shared watermarkStyle.
 */
object AppStartupHelper {
  /**
   * Groups the fixed style used by addWatermark: the bar fill color, the text color, both text
   * lines, the font name and the size. Both text objects read the same font name and size.
   */
  class FontCacheKeeper {
    /**
     * Opaque white, used to fill both watermark text objects so they stand out on the filled bars.
     */
    val textColor: Color = Color(255, 255, 255, 255)
    /**
     * Fill color for the two 30-unit bars drawn along the page edges.
     */
    val fillColor: Color = Color(71, 147, 239, 255)
    /**
     * Text placed centered in the first bar (the top bar when the page has no saved rotation).
     */
    val modifiedNotice: String = "This Document has been modified with Papernote app (Android) https://www.papernote.example"
    /**
     * Text placed centered in the second bar (the bottom bar when the page has no saved rotation).
     */
    val promoText: String = "Papernote - The Smart Study Toolkit & PDF, Annotate, Note"
    val fontName: String = "Arial"
    val fontSize: Float = 12.0f
  }

  /**
   * Shared single instance, read only by addWatermark.
   */
  val watermarkStyle = FontCacheKeeper()
  /**
   * Fonts keyed by name. clearFontCache closes every entry and swaps in a new map; no method here
   * adds to it.
   */
  var fontCache = ArrayMap<String, PdfFont>()

  /**
   * Draws the objects stored for one document page onto pdfPage. canvasInfo decides the drawing
   * mode: when it is null, items become PDF annotations and the page may be flattened here. When
   * it is non-null, exportPageWithCanvas is calling from inside a canvas callback and the flatten
   * calls below are skipped.
   */
  fun exportPage(
    documentKey: String, document: PdfDocument, page: DocumentPage, pdfPage: PdfPage,
    objectDir: String, selectedPageKeys: List<String>, needFlatten: Boolean, docStore: DocumentStore?, canvasInfo: FlattenCanvasDrawingInfo?
  ) {
    // Any exception ends this page's export without rethrowing, so exportDocument still closes the
    // page and moves on to the next one.
    try {
      // The size is checked before anything is drawn. For example, a width of 0, a negative
      // height, NaN or infinity returns at once and leaves the page untouched.
      val pageSize = pdfPage.pageInfo.size

      if (pageSize.width.isNaN() || pageSize.width.isInfinite() || pageSize.width <= 0) {
        return
      }

      if (pageSize.height.isNaN() || pageSize.height.isInfinite() || pageSize.height <= 0) {
        return
      }

      // One SizeF built from the validated size is passed to every model copy made below.
      val pageSizeF = SizeF(pageSize.width, pageSize.height)

      // Tracks whether link annotations were already stripped, so the link step at the end does
      // not remove them a second time.
      var linkAnnotsRemoved = false

      // Removes existing annotations before new ones are drawn. When the page records subtypes,
      // AnnotationFilters picks which to strip from the document version and whether the backup
      // directory is broken; otherwise only LINK annotations go.
      run remove@ {
        val subTypesDictionary = page.annotationSubtypes
        if (subTypesDictionary != null) {
          // Builds "<basePath>/Documents/<documentKey>", the directory whose backup state feeds
          // the filter.
          val documentsPath = String.format("%s/%s", StoragePaths.basePath, "Documents")
          val directoryPath = PathUtils.joinPath(documentsPath, documentKey)
          val filerList = AnnotationFilters.filterSubtypes(
            DocumentManager.getDocumentInfo(documentKey)?.document?.version, subTypesDictionary, PathUtils.isBackupBroken(directoryPath)
          )
          // An empty filter list removes nothing, and linkAnnotsRemoved stays false.
          if (filerList.isNotEmpty()) {
            linkAnnotsRemoved = filerList.contains(PdfAnnotationSubTypes.LINK)
            pdfPage.removeAnnotTypes(filerList)
          }
        } else {
          pdfPage.removeAnnotTypes(listOf(PdfAnnotationSubTypes.LINK))
          linkAnnotsRemoved = true
        }
      }

      // The watermark is stamped before any annotation, so the bars and text sit under everything
      // drawn afterwards.
      if (u_2.g) {
        addWatermark(document, pdfPage)
      }

      // Reads the stored objects for this page from objectDir. Its keys are iterated in two
      // passes, each over a snapshot followed by reset.
      val drawingsDocManager = PageObjectStore(documentKey, page.getPageKey(), objectDir)
      var imgCount = 0
      val drawingKeys = drawingsDocManager.keys
      for (drawingKey in drawingKeys.snapshot("setAnnotation")) {
        val drawingObj = drawingsDocManager.createObject(drawingKey.type, drawingKey.key)
        if (drawingKey.type == AnnotationType.imageFile.value && AppSettings.extraSettings.isImageEnabled()) {
          val cropObj = drawingObj as? CroppedImageObject
          val copyRight = cropObj?.copyright

          if (cropObj != null && copyRight != null) {
            drawImageAnnotation(
              documentKey, document, pdfPage, CroppedImageObject(cropObj, pageSizeF, false), canvasInfo
            )
            docStore?.hasImages = true

            val imgKeys = docStore?.imageKeys
            if (docStore != null && imgKeys != null) {
              if (!imgKeys.contains(copyRight)) {
                // store an independent copy of the key
                imgKeys.add(String(copyRight.toCharArray()))
              }
            }

            imgCount++
          }
        }
      }
      // Ends the first pass over the key snapshot before the second pass takes a new one.
      drawingKeys.reset()

      // Flattening here, with no canvas, merges the images from the first pass into the page
      // content before the remaining annotations are added. If imgCount is 0 there is nothing to
      // merge and no flatten happens.
      if ((imgCount > 0) && (canvasInfo == null)) {
        pdfPage.flatten(PdfFlattenFlags.FLAT_NORMALDISPLAY)
      }

      // Second pass: dispatches on the stored type, each branch gated by its own AppSettings
      // switch. Types that match no branch are skipped without error.
      for (drawingKey in drawingKeys.snapshot("setAnnotation")) {
        val drawingObj = drawingsDocManager.createObject(drawingKey.type, drawingKey.key)
        val drType = drawingKey.type
        // Drawing pens of both kinds go through drawShapeAnnotation, which then dispatches further
        // on the figure.
        if (drType == AnnotationType.drawingBallPen.value || drType == AnnotationType.drawingHighlighter.value) {
          if (AppSettings.extraSettings.isPenEnabled()) {
            val shapeObj = drawingObj as? Shape
            if (shapeObj != null) {
              drawShapeAnnotation(document, pdfPage, Shape(shapeObj, pageSizeF, false), canvasInfo)
            }
          }
        } else if (drType == AnnotationType.shape.value) {
          if (AppSettings.extraSettings.isShapeEnabled()) {
            val plsObj = drawingObj as? DrawingShape
            if (plsObj != null) {
              drawGeometricAnnotation(document, pdfPage, DrawingShape(plsObj, pageSizeF, false), canvasInfo)
            }
          }
        } else if (drType == AnnotationType.annotationBallPen.value || drType == AnnotationType.annotationHighlighter.value) {
          if (AppSettings.extraSettings.isPenEnabled()) {
            val inkObj = drawingObj as? InkAnnotationModel
            if (inkObj != null) {
              drawInkAnnotation(document, pdfPage, InkAnnotationModel(inkObj, pageSizeF, false), canvasInfo)
            }
          }
        } else if (drType == AnnotationType.imageFile.value) {
          if (AppSettings.extraSettings.isImageEnabled()) {
            val cropObj = drawingObj as? CroppedImageObject
            if (cropObj != null) {
              if (cropObj.copyright == null) {
                drawImageAnnotation(documentKey, document, pdfPage, CroppedImageObject(cropObj, pageSizeF, false), canvasInfo)
              }
            }
          }
        } else if (drType == AnnotationType.textbox.value) {
          if (AppSettings.extraSettings.isTextBoxEnabled()) {
            val txsObj = drawingObj as? TextBox
            if (txsObj != null) {
              drawTextBoxAnnotation(document, pdfPage, TextBox(txsObj, pageSizeF, false), canvasInfo)
            }
          }
        } else if (drType == AnnotationType.stickyNote.value) {
          if (AppSettings.extraSettings.isStickyNoteEnabled()) {
            val ntsObj = drawingObj as? StickyNote
            if (ntsObj != null) {
              drawStickyNote(document, pdfPage, StickyNote(ntsObj, pageSizeF, false), canvasInfo)
            }
          }
        }
      }
      drawingKeys.reset()

      // With no canvas, needFlatten merges every annotation drawn above into the page content.
      // With a canvas, the drawing already went to the canvas.
      if (needFlatten && (canvasInfo == null)) {
        pdfPage.flatten(PdfFlattenFlags.FLAT_NORMALDISPLAY)
      }

      // Links are handled last and only when the page has stored link objects. Pages without them
      // keep whatever link annotations the filter step left.
      val linkItems = drawingsDocManager.linkObjects
      if (linkItems.isNotEmpty()) {
        // Stripping old links here, before new ones are added, stops stale targets from surviving
        // next to the remapped ones.
        if (!linkAnnotsRemoved) {
          pdfPage.removeAnnotTypes(listOf(PdfAnnotationSubTypes.LINK))
        }

        linkItems.forEach {
          val nwItem = LinkAnnotationModel(it, pageSizeF)
          addLinkAnnotation(document, pdfPage, nwItem, selectedPageKeys)
        }
      }
    } catch (e: Exception) {
      // Silently returns: the page keeps whatever was drawn before the failure.
      return
    }
  }

  /**
   * Maps a pen Shape to a drawing item by its figure, and sometimes by its pen mode. A figure that
   * matches no branch, and polygon, leave drawingItem null, so nothing is drawn.
   */
  private fun drawShapeAnnotation(
    pdfDocument: PdfDocument, pdfPage: PdfPage, jsonObject: Shape, canvasInfo: FlattenCanvasDrawingInfo?
  ) {
    val pageInfo = pdfPage.pageInfo

    // Every draw call receives a full-page crop rectangle from (0,0) to the page width and height.
    val cropRect = Rect(0.0f, 0.0f, pageInfo.width, pageInfo.height)
    val pageSize = SizeF(pageInfo.size.width, pageInfo.size.height)

    // firstWidth is the default stroke width; the highlighter_squre, masking and fountain paths
    // use maxWidth instead.
    val width = jsonObject.firstWidth
    val shapeText = jsonObject.figure

    var drawingItem: AnnotationBase? = null

    if (shapeText == FigureType.rectangle.value) {
      drawingItem = SquareDrawing(
        jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor,
        jsonObject.points, jsonObject.rotate
      )
    } else if (shapeText == FigureType.rhombus.value) {
      drawingItem = InkDrawing(
        jsonObject.type, jsonObject.dashType,
        width, jsonObject.strokeColor, jsonObject.points, jsonObject.rotate
      )
    } else if (shapeText == FigureType.ellipse.value) {
      drawingItem = CircleShapeAnnotation(
        jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor,
        jsonObject.points, jsonObject.rotate
      )
    } else if (shapeText == FigureType.triangle.value) {
      drawingItem = InkItem(
        jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor, jsonObject.points, jsonObject.rotate
      )
    } else if (shapeText == FigureType.line.value) {
      // A straight line drawn with the square highlighter becomes an InkStroke with maxWidth;
      // other lines become a LineAnnotation with firstWidth.
      if (jsonObject.mode == PenType.highlighter_squre.value) {
        drawingItem = InkStroke(
          jsonObject.type, jsonObject.dashType, jsonObject.maxWidth, jsonObject.strokeColor,
          jsonObject.points, jsonObject.rotate
        )
      } else {
        drawingItem = LineAnnotation(
          jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor, jsonObject.points, jsonObject.rotate
        )
      }
    } else if (shapeText == FigureType.polygon.value) {
      // polygon figures are not drawn
    } else if (shapeText == FigureType.polyline.value) {
      drawingItem = PolylineAnnotation(
        jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor, jsonObject.points, jsonObject.rotate
      )
    } else if (shapeText == FigureType.none.value) {
      // A fountain stroke needs more than two points to use LineInkAnnotation. For example, a
      // fountain stroke with exactly 2 points falls through to the final else and becomes a plain
      // InkAnnotation with firstWidth.
      if (jsonObject.mode == PenType.fountain.value && jsonObject.points.size > 2) {
        drawingItem = LineInkAnnotation(
          jsonObject.type, jsonObject.dashType, jsonObject.maxWidth, jsonObject.strokeColor, jsonObject.points, jsonObject.rotate
        )
      } else if (jsonObject.mode == PenType.highlighter_squre.value) {
        drawingItem = InkStroke(
          jsonObject.type, jsonObject.dashType, jsonObject.maxWidth, jsonObject.strokeColor,
          jsonObject.points, jsonObject.rotate
        )
      } else if (jsonObject.mode == PenType.masking.value) {
        drawingItem = InkStroke(
          jsonObject.type, jsonObject.dashType, jsonObject.maxWidth, jsonObject.strokeColor,
          jsonObject.points, jsonObject.rotate
        )
      } else {
        drawingItem = InkAnnotation(
          jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor, jsonObject.points, jsonObject.rotate
        )
      }
    }

    // The item holds its model, document and page only weakly; the caller keeps strong references
    // to all three for the whole draw call.
    drawingItem?.let {
      // The caller passes a copy built with false; the reference held here wraps a further copy
      // built with true.
      it.annotationRef = WeakReference(Shape(jsonObject, pageSize, true))
      it.documentRef = WeakReference(pdfDocument)
      it.pageRef = WeakReference(pdfPage)

      it.canvasInfo = canvasInfo
      it.draw(pageInfo, cropRect)
    }
  }

  /**
   * Turns a markup annotation into an underline item (ball pen) or a highlight item (highlighter).
   * Both use the marker frame, the frame, the paths and the text, and any other type draws
   * nothing.
   */
  private fun drawInkAnnotation(pdfDocument: PdfDocument, pdfPage: PdfPage, jsonObject: InkAnnotationModel, canvasInfo: FlattenCanvasDrawingInfo?) {
    val pageInfo = pdfPage.pageInfo
    val cropRect = Rect(0.0f, 0.0f, pageInfo.width, pageInfo.height)
    val pageSize = SizeF(pageInfo.size.width, pageInfo.size.height)

    var drawingItem: AnnotationBase? = null
    if (jsonObject.type == AnnotationType.annotationBallPen.value) {
      drawingItem = UnderlineShape(
        jsonObject.dashType, jsonObject.strokeColor, jsonObject.markerFrame.toRectF(),
        jsonObject.frame.toRectF(), jsonObject.paths, jsonObject.text, jsonObject.scale
      )
    } else if (jsonObject.type == AnnotationType.annotationHighlighter.value) {
      drawingItem = HighlightAnnotation(
        jsonObject.dashType, jsonObject.strokeColor, jsonObject.markerFrame.toRectF(),
        jsonObject.frame.toRectF(), jsonObject.paths, jsonObject.text, jsonObject.scale
      )
    }

    drawingItem?.let {
      it.annotationRef = WeakReference(InkAnnotationModel(jsonObject, pageSize, true))
      it.documentRef = WeakReference(pdfDocument)
      it.pageRef = WeakReference(pdfPage)

      it.canvasInfo = canvasInfo
      it.draw(pageInfo, cropRect)
    }
  }

  /**
   * Adds one link to the page. A goto link is rewritten to point at the position of its target
   * page key in indexKeys, and is dropped when that key is not among the exported pages. Every
   * other action type is kept with its original link value.
   */
  private fun addLinkAnnotation(pdfDoc: PdfDocument, pdfPage: PdfPage, linkItem: LinkAnnotationModel, indexKeys: List<String>) {
    val pageInfo = pdfPage.pageInfo
    val cropRect = Rect(0.0f, 0.0f, pageInfo.width, pageInfo.height)
    if (linkItem.actionType == ActionType.goto_.value) {
      val key = linkItem.link
      var index = -1
      // Linear search for the first matching key. For example, indexKeys ["a","b","c"] with link
      // "b" gives index 1, and the link target becomes "1".
      run selector@ {
        for ((i, item) in indexKeys.withIndex()) {
          if (item == key) {
            index = i
            return@selector
          }
        }
      }

      // A missing key leaves index at -1, so the link is not added. An empty indexKeys gives the
      // range 0..-1, which no index falls inside.
      val iRange = 0..indexKeys.lastIndex
      if (index >= 0 && index in iRange) {
        val nwItem = buildLinkItem(linkItem, index)
        nwItem.annotationRef = WeakReference(linkItem)
        nwItem.documentRef = WeakReference(pdfDoc)
        nwItem.pageRef = WeakReference(pdfPage)

        nwItem.draw(pageInfo, cropRect)
      }
    } else {
      // Non-goto links pass null, so buildLinkItem keeps the stored link value as the target.
      val nwItem = buildLinkItem(linkItem, null)
      nwItem.annotationRef = WeakReference(linkItem)
      nwItem.documentRef = WeakReference(pdfDoc)
      nwItem.pageRef = WeakReference(pdfPage)

      nwItem.draw(pageInfo, cropRect)
    }
  }

  /**
   * Maps a DrawingShape to a shape item by shapeType, passing both stroke and fill colors. The
   * polygon, freeform polygon, isosceles triangle, curve and arrow types also receive the side
   * count and the shape type.
   */
  private fun drawGeometricAnnotation(
    pdfDocument: PdfDocument, pdfPage: PdfPage, jsonObject: DrawingShape, canvasInfo: FlattenCanvasDrawingInfo?
  ) {
    val pageInfo = pdfPage.pageInfo

    val cropRect = Rect(0.0f, 0.0f, pageInfo.width, pageInfo.height)
    val pageSize = SizeF(pageInfo.size.width, pageInfo.size.height)

    // Geometric shapes take their stroke width from lastPointSize, unlike pen shapes, which use
    // firstWidth.
    val width = jsonObject.lastPointSize

    val shapeText = jsonObject.shapeType

    var plsItem: AnnotationBase? = null
    if (shapeText == ShapeType.rectangle.value) {
      plsItem = RectangleShapeAnnotation(
        jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor, jsonObject.fillColor, jsonObject.points, jsonObject.rotation
      )
    } else if (shapeText == ShapeType.ellipse.value) {
      plsItem = EllipseShape(
        jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor, jsonObject.fillColor, jsonObject.points, jsonObject.rotation
      )
    } else if (shapeText == ShapeType.isoscelestriangle.value) {
      plsItem = PolygonShapeAnnotation(
        jsonObject.type, jsonObject.dashType,
        width, jsonObject.strokeColor, jsonObject.fillColor, jsonObject.points, jsonObject.sides, jsonObject.shapeType, jsonObject.rotation
      )
    } else if (shapeText == ShapeType.line.value) {
      plsItem = LineShapeAnnotation(
        jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor, jsonObject.fillColor, jsonObject.points, jsonObject.rotation
      )
    } else if (shapeText == ShapeType.polygon.value || shapeText == ShapeType.freeformpolygon.value) {
      plsItem = PolygonAnnotation(
        jsonObject.type, jsonObject.dashType,
        width, jsonObject.strokeColor, jsonObject.fillColor, jsonObject.points, jsonObject.sides, jsonObject.shapeType, jsonObject.rotation
      )
    } else if (shapeText == ShapeType.polyline.value) {
      plsItem = PolylineShape(
        jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor, jsonObject.fillColor, jsonObject.points, jsonObject.rotation
      )
    } else if (shapeText == ShapeType.polylinecurve.value) {
      plsItem = CurveShapeLine(
        jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor, jsonObject.fillColor, jsonObject.points, jsonObject.rotation
      )
    } else if (shapeText == ShapeType.shape.value) {
      plsItem = FreehandShape(
        jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor, jsonObject.fillColor, jsonObject.points, jsonObject.rotation
      )
    } else if (shapeText == ShapeType.curve.value) {
      // A curve prefers its curvePoints and falls back to the ordinary points when curvePoints is
      // null.
      plsItem = CurveShape(
        jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor,
        jsonObject.fillColor, jsonObject.curvePoints ?: jsonObject.points, jsonObject.sides,
        jsonObject.shapeType, jsonObject.rotation
      )
    } else if (shapeText == ShapeType.arrow.value) {
      plsItem = ArrowDrawing(
        jsonObject.type, jsonObject.dashType, width, jsonObject.strokeColor, jsonObject.fillColor, jsonObject.points, jsonObject.sides, jsonObject.shapeType, jsonObject.rotation
      )
    }

    // A shapeType with no branch leaves plsItem null, and nothing is drawn.
    plsItem?.let {
      it.annotationRef = WeakReference(DrawingShape(jsonObject, pageSize, true))
      it.documentRef = WeakReference(pdfDocument)
      it.pageRef = WeakReference(pdfPage)

      it.canvasInfo = canvasInfo
      it.draw(pageInfo, cropRect)
    }
  }

  /**
   * A sticky note always produces an item; only its text and frame go to TextNoteAnnotation.
   */
  private fun drawStickyNote(pdfDocument: PdfDocument, pdfPage: PdfPage, jsonObject: StickyNote, canvasInfo: FlattenCanvasDrawingInfo?) {
    val pageInfo = pdfPage.pageInfo

    val cropRect = Rect(0.0f, 0.0f, pageInfo.width, pageInfo.height)
    val pageSize = SizeF(pageInfo.size.width, pageInfo.size.height)

    val nwItem = TextNoteAnnotation(jsonObject.text, jsonObject.frame)
    nwItem.annotationRef = WeakReference(StickyNote(jsonObject, pageSize, true))
    nwItem.documentRef = WeakReference(pdfDocument)
    nwItem.pageRef = WeakReference(pdfPage)

    nwItem.canvasInfo = canvasInfo
    nwItem.draw(pageInfo, cropRect)
  }

  /**
   * Flattens the text box's lines into one string and draws it as a free-text item in the box's
   * frame, styled by its first style.
   */
  private fun drawTextBoxAnnotation(pdfDocument: PdfDocument, pdfPage: PdfPage, jsonObject: TextBox, canvasInfo: FlattenCanvasDrawingInfo?) {
    val pageInfo = pdfPage.pageInfo

    val cropRect = Rect(0.0f, 0.0f, pageInfo.width, pageInfo.height)
    val pageSize = SizeF(pageInfo.size.width, pageInfo.size.height)

    // Each call builds a fresh owner view and render node for the free-text item; nothing is
    // shared between text boxes.
    val ownerView = ViewBase() // create owner
    val rootRender = RootRenderNode(ownerView) // create render

    // Lines are joined with no separator, so ["ab", "cd"] becomes "abcd". Any line breaks must
    // already be part of the line strings.
    val lines = jsonObject.getLines(true)

    var text = ""
    for (idx in 0 until lines.size) {
      val lineItem = lines.getOrNull(idx)
      if (lineItem != null) {
        text += lineItem
      }
    }

    val freeTextView = FreeTextItem(rootRender, text, jsonObject.frame, jsonObject.firstStyle)
    val nwItem = TextBox(jsonObject, pageSize, true)
    freeTextView.annotationRef = WeakReference(nwItem)
    freeTextView.documentRef = WeakReference(pdfDocument)
    freeTextView.pageRef = WeakReference(pdfPage)

    freeTextView.canvasInfo = canvasInfo
    freeTextView.draw(pageInfo, cropRect)
  }

  private fun drawImageAnnotation(
    docKey: String, pdfDocument: PdfDocument, pdfPage: PdfPage,
    jsonObject: CroppedImageObject, canvasInfo: FlattenCanvasDrawingInfo?
  ) {
    val pageInfo = pdfPage.pageInfo

    val cropRect = Rect(0.0f, 0.0f, pageInfo.width, pageInfo.height)
    val pageSize = SizeF(pageInfo.size.width, pageInfo.size.height)

    val nwItem: ImageStampAnnotation
    // The bitmap comes from ImageCache by document key and cache name. A null result is passed
    // unchanged to ImageStampAnnotation in the else branch.
    val ocpBitmap = ImageCache.loadBitmap(docKey, jsonObject.cacheName)
    if (ocpBitmap != null && ocpBitmap.config == Bitmap.Config.RGBA_F16) { // redraw wide-gamut bitmaps as ARGB_8888
      val stampBitmap = Bitmap.createBitmap(ocpBitmap.width, ocpBitmap.height, Bitmap.Config.ARGB_8888)
      val cvs = Canvas(stampBitmap)
      val paint = Paint()
      cvs.drawBitmap(ocpBitmap, 0.0f, 0.0f, paint)
      nwItem = ImageStampAnnotation(docKey, stampBitmap, jsonObject.frame, jsonObject.cropBox, jsonObject.rotation)
    } else {
      nwItem = ImageStampAnnotation(docKey, ocpBitmap, jsonObject.frame, jsonObject.cropBox, jsonObject.rotation)
    }

    nwItem.annotationRef = WeakReference(CroppedImageObject(jsonObject, pageSize, true))
    nwItem.documentRef = WeakReference(pdfDocument)
    nwItem.pageRef = WeakReference(pdfPage)

    nwItem.canvasInfo = canvasInfo
    nwItem.draw(pageInfo, cropRect)
  }

  /**
   * Stamps two filled bars of thickness 30 along opposite edges of the page as it is viewed with
   * its saved rotation. It then centers one text line in each bar and commits the new objects to
   * the page content.
   */
  fun addWatermark(document: PdfDocument, page: PdfPage) {
    val pdfPageInfo = page.pageInfo
    // Points are chosen in view space and converted to PDF space against this full-page rectangle,
    // so the bars follow the saved rotation.
    val pageRect = Rect(0.0f, 0.0f, pdfPageInfo.width, pdfPageInfo.height)

    // a) Step
    // filled bars along the top and bottom edges of the viewed page

    val rightPoint = when (pdfPageInfo.savedRotation) {
      PdfRotation.ROTATION_90 -> Point(0.0f, 0.0f)
      PdfRotation.ROTATION_180 -> Point(pdfPageInfo.width, pdfPageInfo.height - 30)
      PdfRotation.ROTATION_270 -> Point(30.0f, pdfPageInfo.height)
      else -> Point(0.0f, 30.0f)
    }

    // A null conversion skips this bar, but the text and the other bar are still added.
    val drawingPoint = TransformationHelper.convertViewPointToPDFPoint(rightPoint, pdfPageInfo, pageRect)
    if (drawingPoint != null) {

      val rightWidth = if (pdfPageInfo.savedRotation == PdfRotation.ROTATION_180) pdfPageInfo.width else pdfPageInfo.width

      // The bar width is the page width, and its height is the same 30 units used below to center
      // the text.
      val pathObjRight = document.createPathObject(drawingPoint, rightWidth, 30.0f)
      if (pathObjRight != null) {
        pathObjRight.setFillColor(watermarkStyle.fillColor)
        pathObjRight.setDrawMode(PdfFillModes.WINDING, false)
        page.insertObject(pathObjRight)
      }
    }

    // The anchor point for the second bar, chosen per saved rotation to land on the opposite edge
    // from the first.
    val bottomPoint = when (pdfPageInfo.savedRotation) {
      PdfRotation.ROTATION_90 -> Point(pdfPageInfo.width - 30.0f, 0.0f)
      PdfRotation.ROTATION_180 -> Point(pdfPageInfo.width, 0.0f)
      PdfRotation.ROTATION_270 -> Point(pdfPageInfo.width, pdfPageInfo.height)
      else -> Point(0.0f, pdfPageInfo.height)
    }

    val bottomDrawingPoint = TransformationHelper.convertViewPointToPDFPoint(bottomPoint, pdfPageInfo, pageRect)
    if (bottomDrawingPoint != null) {
      val pathObjBottom = document.createPathObject(bottomDrawingPoint, pdfPageInfo.width, 30.0f)
      if (pathObjBottom != null) {
        pathObjBottom.setFillColor(watermarkStyle.fillColor)
        pathObjBottom.setDrawMode(PdfFillModes.WINDING, false)
        page.insertObject(pathObjBottom)
      }
    }

    // b) Step
    // text object create and insert at center of each bar

    val fontSize = watermarkStyle.fontSize
    // Both text objects use the same font name and size; a null text object skips that line of
    // text.
    val textObj = document.createTextObject(watermarkStyle.fontName, fontSize)

    val textColor = watermarkStyle.textColor
    if (textObj != null) {
      textObj.setFillColor(textColor)

      textObj.setText(watermarkStyle.modifiedNotice)
      // The text bounds are measured after setText and used to center the text inside its bar. If
      // the bounds are null, the text is inserted at its default position.
      val textRect = textObj.bounds

      if (textRect != null) {
        // With 90 and 270 degree rotations, the notice and the promo text swap between the two
        // bars, as the view-space formulas below show.
        if (pdfPageInfo.savedRotation == PdfRotation.ROTATION_90) {
          // Page rotate = 90
          val wX = pdfPageInfo.width - (30.0f - (30.0f - (textRect.bottom - textRect.top)) / 2.0f)
          val hY = (pdfPageInfo.height - (textRect.right - textRect.left)) / 2.0f

          val textP = Point(wX, hY)
          val pointF = TransformationHelper.convertViewPointToPDFPoint(textP, pdfPageInfo, pageRect)
          if (pointF != null) {
            textObj.transform(1.0, 0.0, 0.0, 1.0, pointF.x.toDouble(), pointF.y.toDouble())
          }
        } else if (pdfPageInfo.savedRotation == PdfRotation.ROTATION_180) {
          // Page rotate = 180
          val wX = (pdfPageInfo.width - (textRect.left - textRect.right)) / 2.0f
          val hY = pdfPageInfo.height - (30.0f - (textRect.top - textRect.bottom)) / 2.0f

          val textP = Point(wX, hY)
          val pointF = TransformationHelper.convertViewPointToPDFPoint(textP, pdfPageInfo, pageRect)
          if (pointF != null) {
            textObj.transform(1.0, 0.0, 0.0, 1.0, pointF.x.toDouble(), pointF.y.toDouble())
          }
        } else if (pdfPageInfo.savedRotation == PdfRotation.ROTATION_270) {
          // Page rotate = 270
          val wX = 30.0f - (30.0f - (textRect.bottom - textRect.top)) / 2.0f
          val hY = (pdfPageInfo.height - (textRect.left - textRect.right)) / 2.0f

          val textP = Point(wX, hY)
          val pointF = TransformationHelper.convertViewPointToPDFPoint(textP, pdfPageInfo, pageRect)
          if (pointF != null) {
            textObj.transform(1.0, 0.0, 0.0, 1.0, pointF.x.toDouble(), pointF.y.toDouble())
          }
        } else {
          // Horizontal centering: for a page width of 612 and a text width of 300, wX = (612 -
          // 300) / 2 = 156.
          val wX = (pdfPageInfo.width - (textRect.right - textRect.left)) / 2.0f
          // Vertical centering inside the first bar: for a text height of 10, hY = 30 - (30 - 10)
          // / 2 = 20.
          val hY = 30.0f - (30.0f - (textRect.bottom - textRect.top)) / 2.0f

          val textP = Point(wX, hY)
          val pointF = TransformationHelper.convertViewPointToPDFPoint(textP, pdfPageInfo, pageRect)
          if (pointF != null) {
            textObj.transform(1.0, 0.0, 0.0, 1.0, pointF.x.toDouble(), pointF.y.toDouble())
          }
        }
      }

      page.insertObject(textObj)
    }

    // Second line of text, placed in the bar on the opposite edge from the notice.
    val textObjPromo = document.createTextObject(watermarkStyle.fontName, fontSize)

    if (textObjPromo != null) {
      textObjPromo.setFillColor(textColor)
      textObjPromo.setText(watermarkStyle.promoText)

      val textRectPromo = textObjPromo.bounds
      if (textRectPromo != null) {
        // Each rotation branch converts its view-space point to PDF space and applies it as a pure
        // translation.
        if (pdfPageInfo.savedRotation == PdfRotation.ROTATION_90) {
          // Page rotate = 90
          val wX = 30.0f - (30.0f - (textRectPromo.bottom - textRectPromo.top)) / 2.0f
          val hY = (pdfPageInfo.height - (textRectPromo.right - textRectPromo.left)) / 2.0f
          val textP = Point(wX, hY)
          val pointF = TransformationHelper.convertViewPointToPDFPoint(textP, pdfPageInfo, pageRect)
          if (pointF != null) {
            textObjPromo.transform(1.0, 0.0, 0.0, 1.0, pointF.x.toDouble(), pointF.y.toDouble())
          }
        } else if (pdfPageInfo.savedRotation == PdfRotation.ROTATION_180) {
          // Page rotate = 180
          val wX = (pdfPageInfo.width - (textRectPromo.left - textRectPromo.right)) / 2.0f
          val hY = 30.0f - (30.0f - (textRectPromo.top - textRectPromo.bottom)) / 2.0f
          val textP = Point(wX, hY)
          val pointF = TransformationHelper.convertViewPointToPDFPoint(textP, pdfPageInfo, pageRect)
          if (pointF != null) {
            textObjPromo.transform(1.0, 0.0, 0.0, 1.0, pointF.x.toDouble(), pointF.y.toDouble())
          }
        } else if (pdfPageInfo.savedRotation == PdfRotation.ROTATION_270) {
          // Page rotate = 270
          val wX = pdfPageInfo.width - (30.0f - (textRectPromo.bottom - textRectPromo.top)) / 2.0f
          val hY = (pdfPageInfo.height - (textRectPromo.left - textRectPromo.right)) / 2.0f
          val textP = Point(wX, hY)
          val pointF = TransformationHelper.convertViewPointToPDFPoint(textP, pdfPageInfo, pageRect)
          if (pointF != null) {
            textObjPromo.transform(1.0, 0.0, 0.0, 1.0, pointF.x.toDouble(), pointF.y.toDouble())
          }
        } else {
          // Page rotate = 0
          val wX = (pdfPageInfo.width - (textRectPromo.right - textRectPromo.left)) / 2.0f
          // Centering inside the bar at the far edge: for a page height of 792 and a text height
          // of 10, hY = 792 - (30 - 10) / 2 = 782.
          val hY = pdfPageInfo.height - (30.0f - (textRectPromo.bottom - textRectPromo.top)) / 2.0f
          val textP = Point(wX, hY)
          val pointF = TransformationHelper.convertViewPointToPDFPoint(textP, pdfPageInfo, pageRect)
          if (pointF != null) {
            textObjPromo.transform(1.0, 0.0, 0.0, 1.0, pointF.x.toDouble(), pointF.y.toDouble())
          }
        }
      }

      page.insertObject(textObjPromo)
    }

    // Commits the inserted bars and text objects to the page content. It runs even if some of the
    // objects were skipped.
    page.generateContent()
  }

  /**
   * Closes every cached font and then leaves fontCache as an empty map.
   */
  fun clearFontCache() {
    for ((_, fontCacheItem) in fontCache) {
      fontCacheItem.close()
    }

    fontCache.clear()
    fontCache = ArrayMap<String, PdfFont>()
  }

  /**
   * Builds the stored link item. The target is the page index as text when one is given, otherwise
   * the stored link, otherwise "".
   */
  private fun buildLinkItem(linkItem: LinkAnnotationModel, pageIndex: Int?): LinkItem {
    val target = pageIndex?.toString() ?: linkItem.link ?: ""
    return LinkItem(linkItem.actionType, target, linkItem.getFrame())
  }

  /**
   * Chooses the drawing mode for one page. With flattenAfterExport, exportPage runs inside
   * document.drawOnPageWithCanvas and receives the callback's canvas and media box. Otherwise it
   * runs directly with no canvas info.
   */
  fun exportPageWithCanvas(
    documentKey: String, document: PdfDocument, page: DocumentPage,
    pdfPage: PdfPage, objectDir: String, selectedPageKeys: List<String>,
    flattenAfterExport: Boolean, store: DocumentStore?
  ) {
    if (flattenAfterExport) {
      val drawingAction: (Canvas, android.graphics.Rect) -> Unit = { canvas, mediaBox ->
        val info = FlattenCanvasDrawingInfo(canvas, mediaBox)
        exportPage(
          documentKey, document, page, pdfPage, objectDir,
          selectedPageKeys, flattenAfterExport, store, info
        )
      }
      // exportPage runs only when drawOnPageWithCanvas invokes the callback, so the page receives
      // no annotations unless the callback is called.
      document.drawOnPageWithCanvas(pdfPage.pageIndex, drawingAction)
    } else {
      // needFlatten is false here, so exportPage's second flatten is skipped. The image flatten
      // after the first pass can still happen.
      exportPage(
        documentKey, document, page, pdfPage, objectDir,
        selectedPageKeys, flattenAfterExport, store, null
      )
    }
  }

  /**
   * Exports annotations for every PDF page that has a matching selected page. PDF page i is paired
   * with the i-th key in selectedPageKeys that resolves to a page, so the PDF is expected to hold
   * the selected pages in that order.
   */
  fun exportDocument(
    document: PdfDocument, pdfDocItem: PdfDocumentSession, selectedPageKeys: List<String>,
    flattenAfterExport: Boolean, store: DocumentStore?, listener: ExportTask.ProcessingListener
  ) {
    // onStart is sent before the early returns below, so a missing document model or objects
    // directory returns with no onEnd or onCancel.
    listener.onStart("setAnnotation")

    // Keys that do not resolve to a page are dropped by mapNotNull. Later selected pages then
    // shift down one position against the PDF page indexes.
    val docModel = pdfDocItem.document ?: return
    val objectsDir = docModel.getObjectsDir() ?: return
    val documentKey = pdfDocItem.docKey

    val pages = selectedPageKeys.mapNotNull {
      val pgKey = it
      pdfDocItem.getPageByKey(pgKey)
    }

    // wait up to 300 x 100 ms while the document key is in use
    var timerCount = 0
    // Polls every 100 ms while another user holds the key. After more than 300 polls (about 30
    // seconds) it logs and stops waiting, then acquires the key anyway.
    while (DocumentKeyLock.isDocKeyBusy(documentKey)) {
      timerCount++
      Thread.sleep(100L)
      if (timerCount > 300) {
        Log.d("# PDFIUM", "Pending Out")
        break
      }
    }
    // From here on, every exit path releases the key: the cancel branch and the normal end.
    DocumentKeyLock.acquireDocKey(documentKey)

    val noOfPages = document.pageCount
    for (i in 0 until noOfPages) {
      // PDF pages beyond the resolved page list are skipped, as are pages that loadPage returns as
      // null.
      val documentPage = pages.getOrNull(i)
      if (documentPage != null) {
        document.loadPage(i)?.let { pdfPage ->
          exportPageWithCanvas(
            documentKey, document, documentPage, pdfPage, objectsDir,
            selectedPageKeys, flattenAfterExport, store
          )

          // Each page is closed right after export, before the cancel check, so a cancel never
          // leaves the current page open.
          pdfPage.close()

          // Cancellation is checked only between pages that were loaded and exported.
          if (listener.isCancelled()) {
            DocumentKeyLock.releaseDocKey(documentKey)
            listener.onCancel()

            return
          }

          // Progress is reported as (current index, last index). For example, with 10 pages the
          // final call is onProgress(9, 9).
          listener.onProgress(i, noOfPages - 1)
        }
      }
    }

    // Releases the key after the loop has run over all the pages.
    DocumentKeyLock.releaseDocKey(documentKey)

    listener.onEnd()
  }

  /**
   * Recreates the outline tree as bookmarks under parentBookmark. Only goto entries whose page key
   * is among the selected pages get a bookmark. The entries' children are still processed even
   * when their parent gets none.
   */
  fun addOutlines(
    document: PdfDocument, selectedPageKeys: List<String>,
    outlines: List<Outline>, parentBookmark: PdfBookmark?
  ) {
    val bookmarkManager = document.bookmarkManager
    outlines.forEach {
      val pgKey = it.link
      val actionType = it.actionType
      var action: PdfGoToAction? = null
      // The action targets the key's position in selectedPageKeys, the same indexing used for
      // exported link targets. For example, a key at position 2 goes to page index 2.
      if (actionType != null && actionType == ActionType.goto_.value) {
        if (selectedPageKeys.contains(pgKey)) {
          val pgIndex = selectedPageKeys.indexOfFirst { item ->
            item == pgKey
          }
          action = document.createGoToAction(pgIndex)
        }
      }

      var bookMark: PdfBookmark? = null
      if (action != null) {
        // Entries without an action are not created, and bookMark stays null for their children.
        bookMark = bookmarkManager.createBookmark(action, it.name, parentBookmark)
      }

      // Children are added under the bookmark just made, or with a null parent when none was made.
      // The recursion depth follows the outline depth.
      addOutlines(document, selectedPageKeys, it.children, bookMark)
    }
  }

  /**
   * Puts every bookmark that resolves to a selected page under a single folder bookmark. An empty
   * list, or a list where no key is selected, creates no folder.
   */
  fun addBookmarks(
    document: PdfDocument, selectedPageKeys: List<String>,
    bookmarks: ArrayList<Bookmark>
  ) {
    // An empty list returns before bookmarkManager is read.
    if (bookmarks.isEmpty()) {
      return
    }

    val bookmarkManager = document.bookmarkManager

    // The folder is created lazily on the first resolvable bookmark, so at most one folder is made
    // per call.
    var folderBookMark: PdfBookmark? = null
    bookmarks.forEach {
      val pgKey = it.pageKey
      var action: PdfGoToAction? = null
      if (pgKey != null) {
        if (selectedPageKeys.contains(pgKey)) {
          val pgIndex = selectedPageKeys.indexOfFirst { item -> item == pgKey }
          action = document.createGoToAction(pgIndex)
        }
      }

      if (action != null) {
        // The folder itself has no action and uses the title from AppStrings.
        if (folderBookMark == null) {
          folderBookMark = bookmarkManager.createBookmark(null, AppStrings.bookmarkFolderTitle)
        }

        // Each entry keeps its own name and goes to its key's position in selectedPageKeys.
        bookmarkManager.createBookmark(action, it.name, folderBookMark)
      }
    }
  }
}
