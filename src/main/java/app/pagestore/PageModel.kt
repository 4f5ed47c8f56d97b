/*
 * Keeps one page's annotation objects and turns them into selections, saved JSON, thumbnails,
 * screen caches and markers. Each object sits in two places: a per-type map inherited from
 * PageObjectStore (drawings, shapes, images, text boxes and so on) and the ordered `annotations`
 * key list, which sets drawing order and is saved as the page's object file. addObjects,
 * insertObjects and removeObjects change both places and then call saveObjects, which queues one
 * JSON write per changed type group. The rendering paths all walk `annotations.snapshot(...)`,
 * look each key up with getObject or a map, and call `reset()` when they finish. Loops that draw
 * or collect give up partway when a store's `writing` flag is set, and removeObjects sets that
 * flag around its removal. buildMarkers fills `markers`, and drawMarkers paints from that list on
 * every frame.
 */
package app.pagestore

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.util.ArrayMap
import android.util.ArraySet
import android.util.Log
import android.util.Size
import android.util.SizeF
import analytics.CacheKeys
import annotation.DrawingShape
import annotation.InkAnnotation
import annotation.QuizAnnotation
import annotation.Shape
import annotation.ShapeInformation
import annotation.StickyNote
import annotation.TextBox
import annotation.TypedAnnotation
import annotation.TypedKey
import app.annotation.selection.HitResult
import app.control.DrawingResources
import app.control.SessionHelper
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.drawing.BaseShape
import app.drawing.BezierStrokeTool
import app.drawing.CurvedLinePainter
import app.drawing.DrawingObject
import app.drawing.LinePathTool
import geometry.PathBuilder
import app.drawing.ShapeTool
import app.drawing.SmoothPenBrush
import app.drawing.SmoothStrokeTool
import app.drawing.model.AnnotationType
import app.drawing.model.DocumentRegistry
import app.drawing.model.FigureType
import app.drawing.model.PenType
import app.drawing.model.StoragePaths
import app.pdf.session.PdfDocumentSession
import app.settings.ConfigManager
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentItem
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.google.gson.GsonBuilder
import tordadex.ImageCache
import draw.HighlightDrawer
import draw.TextDrawer
import geometry.GeometryUtils
import java.io.File
import java.lang.ref.WeakReference
import save.ObjectLoadResult
import save.SaveManager
import screen.ScreenCache
import app.bookmark.PageThumbnailRenderer
import app.filemanager.option.AnnotationTool
import undo.PendingQueue

/**
 * Both keys come from the caller. documentKey goes to PageObjectStore, and this class unwraps it
 * with `!!` wherever it touches files or ImageCache, so it must not be null when those paths run.
 */
open class PageModel(documentKey: String, pageKey: String) : PageObjectStore(documentKey) {
    /**
     * Built once in init from the same two keys and never replaced.
     */
    val pageInfo: PageThumbnailRenderer
    val pageKey: String
    /**
     * Holds the overlay bitmap that updatePostThumbnail makes from sticky notes and maskings.
     * hasThumbnail counts it as a thumbnail, and releaseScreenCache recycles it.
     */
    var postThumbnail: Bitmap? = null

    /**
     * hasPendingDrawings reads this queue's `shapes` list and hasPendingAnnotations reads its
     * `annotations` list. Nothing in this class adds to either list.
     */
    val pendingObjects = PendingQueue()
    /**
     * Stays true while buildMarkers refills `markers`. During that time drawMarkers iterates a
     * fresh empty list instead, so a frame never walks a half-built list.
     */
    var isLoadingMarkers: Boolean = false
    /**
     * Replaced by a new list on every buildMarkers call and read only by drawMarkers.
     */
    var markers = ArrayList<MarkersInfo>()

    enum class Edge { TOP, BOTTOM }

    init {
        // Builds a new String from the argument's characters. It compares equal to the argument
        // but is a separate instance.
        this.pageKey = String(pageKey.toCharArray())
        this.pageInfo = PageThumbnailRenderer(documentKey, pageKey)
    }

    /**
     * buildMarkers sets exactly one field in each entry: `refMarker` for link hosts, or
     * `annotation` for page objects. The object is held weakly, so the marker list does not keep a
     * removed object alive, and drawMarkers skips entries whose referent has been collected.
     */
    data class MarkersInfo(val refMarker: ElveTiaHost?, val annotation: WeakReference<TypedAnnotation>?)
    /**
     * Holds a mutable copy of the bitmap given to updateThumbnail, with the page's objects drawn
     * on it. It is set to null when the caller passes null or when drawing is interrupted by a
     * writer.
     */
    var thumbnail: Bitmap? = null
    /**
     * Set while updateThumbnail or updatePostThumbnail draws. It blocks a nested updateThumbnail
     * and stops releaseScreenCache from recycling either thumbnail bitmap mid-draw.
     */
    var isUpdatingThumbnail: Boolean = false
    var screenCache: ScreenCache? = null
    /**
     * True only while makeScreenCache copies the base image into a new cache. While it is set,
     * releaseScreenCache leaves `screenCache` alone.
     */
    var drawingScreenCache: Boolean = false
    /**
     * Passed to TextDrawer.drawText for every text box drawn into the thumbnail or the screen
     * cache. applyFontScale is the only method here that assigns it.
     */
    var zoomScale: Float = 0.0f

    // なげなわで囲まれたオブジェクトを取得する
    fun findAnnotationsInPath(lassoPoints: ArrayList<PointF>, originalPageSize: SizeF, ignoreSettings: Boolean, annotationsOnPage: Boolean, registeredImagesOnly: Boolean): HitResult? {
        // Each include flag is true when ignoreSettings is set, or otherwise when its gesture
        // setting allows it. includeDrawings opens the pen/highlighter branch if any of pen,
        // highlighter or masking selection is on. Pens and highlighters are then filtered again by
        // their own flags, with one exception: pens drawn as figures are handled before the
        // includePen check.
        val includePen = ignoreSettings || ConfigManager.gestureSettings.getEnableSelectingPen()
        val includeHighlighter = ignoreSettings || ConfigManager.gestureSettings.getEnableSelectingHighlighter()
        val includeMasking = ignoreSettings || ConfigManager.gestureSettings.getEnableSelectingMaskingPen()
        val includeDrawings = includePen || includeHighlighter || includeMasking
        val includeImages = ignoreSettings || ConfigManager.gestureSettings.getEnableSelectingImage()
        val includeTextBoxes = ignoreSettings || ConfigManager.gestureSettings.getEnableSelectingTextBox()
        val includeStickyNotes = ignoreSettings || ConfigManager.gestureSettings.getEnableSelectionStickynote()
        val includeShapes = ignoreSettings || ConfigManager.gestureSettings.getEnableSelectionShape()
        // This unscaled bounding box is used for the cheap rectangle tests (images, text boxes,
        // ink annotations, sticky notes) and for the centre point that answer maskings test. Only
        // strokes, shapes and maskings are tested against the lasso region itself.
        val lassoBounds = GeometryUtils.boundsOfPointFs(lassoPoints)
        // The enlarged page size and the points scaled by its width put the path, its bounds and
        // both regions in one pixel space. The hit tests all receive that same width.
        val scaledPageSize = GeometryUtils.quadrupleSize(originalPageSize)
        val scaledPoints = GeometryUtils.scaleAndRoundPoints(scaledPageSize.getWidth(), lassoPoints)
        // When the smoothed lasso path cannot be built, the method returns null before any store
        // is read or changed.
        val lassoPath = SmoothStrokeTool().buildPath(scaledPoints) ?: return null
        val scaledBounds = GeometryUtils.boundsOfPointFs(scaledPoints)
        val pageRegion = Region()
        // Widths and heights are rounded to the nearest pixel: 2400.4 gives 2400 and 2400.6 gives
        // 2401. setPath clips the lasso to this rectangle, so parts of the lasso drawn off the
        // page select nothing.
        pageRegion.set(Rect(0, 0, (scaledPageSize.getWidth() + 0.5f).toInt(), (scaledPageSize.getHeight() + 0.5f).toInt()))
        val lassoRegion = Region()
        lassoRegion.setPath(lassoPath, pageRegion)
        // Collects the hit objects, the union of their bounds, the widest stroke among them and
        // one flag per kind of object hit. The caller receives it even when nothing was hit.
        val hitResult = HitResult()
        // These two lists run in parallel: each figure-drawn pen found and the DrawingShape made
        // from it. After the loop they replace each other in the store. hitKeys keeps a key from
        // entering the result twice.
        val convertedShapes = ArrayList<TypedAnnotation>()
        val newDrawingShapes = ArrayList<TypedAnnotation>()
        val hitKeys = ArrayList<String>()
        // Keys are visited in stored order, so hit objects keep the page's drawing order. A key
        // whose map entry is missing is skipped by the `?: continue` lookups.
        for (typedKey in annotations.snapshot("getAnnotationsInNormalizedPath")) {
            val hitObjects = hitResult.objects
            if (includeDrawings && (typedKey.type == AnnotationType.drawingBallPen.value || typedKey.type == AnnotationType.drawingHighlighter.value)) {
                val shape = drawings.get(typedKey.key) ?: continue
                if (shape.type == AnnotationType.drawingBallPen.value) {
                    // Any pen whose figure is neither none nor line is converted, whether or not
                    // the lasso touches it. Every such pen on the page is therefore swapped for a
                    // shape when the selection ends.
                    if (shape.figure != FigureType.none.value && shape.figure != FigureType.line.value) {
                        // 図形として描かれたペンはシェイプに置き換える
                        convertedShapes.add(shape)
                        val drawingShape = DrawingShape(shape)
                        newDrawingShapes.add(drawingShape)
                        if (drawingShape.hitTest(PathBuilder(), scaledBounds, lassoRegion, pageRegion, scaledPageSize.getWidth(), null)) {
                            // Shape bounds prefer the curve points when the shape has them and
                            // fall back to the raw points otherwise. This matches the shape branch
                            // below.
                            val shapeBounds = GeometryUtils.boundsOfPointList(drawingShape.curvePoints ?: drawingShape.points)
                            // The first hit sets `bounds` and every later hit unions into it, so
                            // the result covers all hit objects.
                            hitResult.bounds = hitResult.bounds?.let { rect: RectF ->
                                GeometryUtils.unionRect(rect, shapeBounds)
                            } ?: shapeBounds
                            hitResult.hasShape = true
                            // For shapes the recorded width is the last point's size, not a stroke
                            // width field as it is for pens.
                            hitResult.maxStrokeWidth = maxOf(hitResult.maxStrokeWidth, drawingShape.lastPointSize)
                            if (!hitKeys.contains(drawingShape.key)) {
                                hitObjects.add(drawingShape)
                                hitKeys.add(drawingShape.key)
                            } else Log.w("Intersect", "complict annotation key")
                        }
                        // This continue skips the includePen check below. A figure pen is
                        // therefore converted and can be selected even when pen selection is off,
                        // as long as includeDrawings is true.
                        continue
                    }
                    if (!includePen) continue
                }
                if (shape.type == AnnotationType.drawingHighlighter.value && !includeHighlighter) continue
                // Plain pens and highlighters are hit-tested with the same scaled bounds, regions
                // and page width as shapes.
                if (!shape.hitTest(PathBuilder(), scaledBounds, lassoRegion, pageRegion, scaledPageSize.getWidth(), null)) continue
                val shapeBounds = GeometryUtils.boundsOfPointList(shape.points)
                hitResult.bounds = hitResult.bounds?.let { rect: RectF ->
                    GeometryUtils.unionRect(rect, shapeBounds)
                } ?: shapeBounds

                // maxStrokeWidth only ever grows. Starting from whatever HitResult holds, it
                // becomes the widest stroke among the hits.
                hitResult.maxStrokeWidth = maxOf(hitResult.maxStrokeWidth, shape.strokeWidth)
                if (!hitKeys.contains(shape.key)) {
                    hitObjects.add(shape)
                    hitKeys.add(shape.key)
                } else Log.w("Intersect", "complict annotation key")

                // Only the flag for the stroke's own type is set. A selection of pens and
                // highlighters sets both flags.
                if (shape.type == AnnotationType.drawingBallPen.value) {
                    hitResult.hasPen = true
                } else if (shape.type == AnnotationType.drawingHighlighter.value) {
                    hitResult.hasHighlighter = true
                }
            } else if (includeShapes && typedKey.type == AnnotationType.shape.value) {
                val drawingShape = shapes.get(typedKey.key) ?: continue
                if (!drawingShape.hitTest(PathBuilder(), scaledBounds, lassoRegion, pageRegion, scaledPageSize.getWidth(), null)) continue
                val shapeBounds = GeometryUtils.boundsOfPointList(drawingShape.curvePoints ?: drawingShape.points)
                hitResult.bounds = hitResult.bounds?.let { rect: RectF ->
                    GeometryUtils.unionRect(rect, shapeBounds)
                } ?: shapeBounds
                hitResult.hasShape = true

                hitResult.maxStrokeWidth = maxOf(hitResult.maxStrokeWidth, drawingShape.lastPointSize)
                if (!hitKeys.contains(drawingShape.key)) {
                    hitObjects.add(drawingShape)
                    hitKeys.add(drawingShape.key)
                } else {
                    Log.w("Intersect", "complict annotation key")
                }
            } else if (includeMasking && typedKey.type == AnnotationType.masking.value) {
                val masking = maskings.get(typedKey.key) ?: continue
                // Maskings use an area containment test rather than hitTest. On a hit they add
                // bounds, stroke width and the hasMasking flag just like strokes.
                if (masking.containsAreaWith(PathBuilder(), scaledBounds, lassoRegion, pageRegion, scaledPageSize.getWidth())) {
                    val maskingBounds = GeometryUtils.boundsOfPointList(masking.points)
                    hitResult.bounds = hitResult.bounds?.let { rect: RectF ->
                        GeometryUtils.unionRect(rect, maskingBounds)
                    } ?: maskingBounds

                    hitResult.maxStrokeWidth = maxOf(hitResult.maxStrokeWidth, masking.strokeWidth)
                    if (!hitKeys.contains(masking.key)) {
                        hitObjects.add(masking)
                        hitKeys.add(masking.key)
                    } else Log.w("Intersect", "complict annotation key")

                    if (masking.type == AnnotationType.masking.value) {
                        hitResult.hasMasking = true
                    }
                }
            } else if (includeImages && typedKey.type == AnnotationType.imageFile.value) {
                val croppedImageObject = images.get(typedKey.key) ?: continue
                if (registeredImagesOnly && !DocumentRegistry.isRegistered(croppedImageObject.copyright)) continue
                val croppedFrame = croppedImageObject.croppedFrame
                // Images, text boxes and sticky notes are selected when their rectangle merely
                // touches the lasso's bounding box. The lasso's actual outline is not consulted.
                if (!RectF.intersects(lassoBounds, croppedFrame)) continue
                hitResult.bounds = hitResult.bounds?.apply { union(croppedFrame) } ?: croppedFrame
                if (!hitKeys.contains(croppedImageObject.key)) {
                    hitObjects.add(croppedImageObject)
                    hitKeys.add(croppedImageObject.key)
                } else Log.w("Intersect", "complict annotation key")

                hitResult.hasImage = true
            } else if (includeTextBoxes && typedKey.type == AnnotationType.textbox.value) {
                val textBox = textBoxes.get(typedKey.key) ?: continue
                val textRect = textBox.frame.toRectF()
                if (!RectF.intersects(lassoBounds, textRect)) continue
                hitResult.bounds = hitResult.bounds?.apply { union(textRect) } ?: textRect
                if (!hitKeys.contains(textBox.key)) {
                    hitObjects.add(textBox)
                    hitKeys.add(textBox.key)
                } else Log.w("Intersect", "complict annotation key")

                hitResult.hasTextBox = true
            } else if (annotationsOnPage && (typedKey.type == AnnotationType.annotationBallPen.value || typedKey.type == AnnotationType.annotationHighlighter.value)) {
                val inkAnnotation = annotationObjects.get(typedKey.key) ?: continue
                if (!RectF.intersects(lassoBounds, inkAnnotation.frame.toRectF())) continue
                if (!hitKeys.contains(inkAnnotation.key)) {
                    hitObjects.add(inkAnnotation)
                    hitKeys.add(inkAnnotation.key)
                } else Log.w("Intersect", "complict annotation key")
            } else if (includeMasking && typedKey.type == AnnotationType.annotationMasking.value) {
                val maskingAnnotation = maskingAnnotations.get(typedKey.key) ?: continue
                // An answer masking is hit only when it contains the centre of the lasso's
                // bounding box, so a lasso that merely crosses its edge misses it.
                if (maskingAnnotation.containsPoint(PointF(lassoBounds.centerX(), lassoBounds.centerY()))) {
                    if (!hitKeys.contains(maskingAnnotation.key)) {
                        hitObjects.add(maskingAnnotation)
                        hitKeys.add(maskingAnnotation.key)
                    } else Log.w("Intersect", "complict annotation key")
                    hitResult.hasAnnotationMasking = true
                }
            } else if (includeStickyNotes && typedKey.type == AnnotationType.stickyNote.value) {
                val stickyNote = stickyNotes.get(typedKey.key) ?: continue
                val noteRect = stickyNote.frame.toRectF()
                if (!RectF.intersects(lassoBounds, noteRect)) continue
                hitResult.bounds = hitResult.bounds?.apply { union(noteRect) } ?: noteRect
                if (!hitKeys.contains(stickyNote.key)) {
                    hitObjects.add(stickyNote)
                    hitKeys.add(stickyNote.key)
                } else {
                    Log.w("Intersect", "complict annotation key")
                }
                hitResult.hasStickyNote = true
            }
        }
        // Releases the snapshot taken at the start of the loop. Every path through the loop
        // reaches here because the body exits only through continue.
        annotations.reset()

        // 図形のペンをシェイプに置き換えて保存する
        if (convertedShapes.isNotEmpty() && newDrawingShapes.isNotEmpty()) {
            // The pens are removed first and the shapes added second, and each call saves on its
            // own. The new keys go in through `annotations.add`, not `insert`, so the shapes do
            // not take the pens' old indexes.
            removeObjects(convertedShapes, slickGestures = true)
            addObjects(newDrawingShapes, slickGestures = true)
        }
        return hitResult
    }

    /**
     * Returns (type, key) pairs for maskings and answer maskings only, in stored order. An empty
     * list means the page has nothing of either kind.
     */
    fun getMarkableObjects(): ArrayList<Pair<Int, String>> {
        val arrayList = ArrayList<Pair<Int, String>>()
        val annotationsCopy: List<TypedKey> = annotations.snapshot("getMarkableAnnotationTypeAndKeys")

        for (typedKey in annotationsCopy) {
            if (typedKey.type == AnnotationType.masking.value || typedKey.type == AnnotationType.annotationMasking.value) {
                arrayList.add(Pair(typedKey.type, typedKey.getKey()))
            }
        }
        annotations.reset()
        return arrayList
    }

    /** Keys of every object indexed on the page, in stored order. */
    fun getAnnotationKeys(): ArrayList<String> {
        val keys = ArrayList<String>()
        for (typedKey in annotations.snapshot("getAnnotationKeys")) {
            keys.add(typedKey.getKey())
        }
        annotations.reset()
        return keys
    }

    /**
     * Despite the name, only keys whose type is shape are returned. Pens, highlighters and every
     * other kind are left out.
     */
    fun getEraseKeys(): ArrayList<String> {
        val arrayList = ArrayList<String>()
        val annotationsCopy: List<TypedKey> = annotations.snapshot("eraseAnnotationCommit")
        for (typedKey in annotationsCopy) {
            if (typedKey.type == AnnotationType.shape.value) {
                arrayList.add(typedKey.getKey())
            }
        }
        annotations.reset()
        return arrayList
    }

    /** The texts of the page's text boxes, as the search index stores them. */
    fun getAnnotationTexts(): ArrayList<String> = getSearchTextBoxes()

    /**
     * Every stored key is looked up in the text box map. Keys of other kinds find no entry and are
     * skipped, so the texts come out in stored order.
     */
    fun getSearchTextBoxes(): ArrayList<String> {
        val arrayList = ArrayList<String>()
        val annotationsCopy: List<TypedKey> = annotations.snapshot("searchTextBox")
        for (typedKey in annotationsCopy) {
            val textBox = textBoxes.get(typedKey.getKey()) ?: continue
            arrayList.add(textBox.getText())
        }
        annotations.reset()
        return arrayList
    }

    /**
     * True if either the drawn thumbnail or the sticky-note/masking overlay exists.
     */
    fun hasThumbnail(): Boolean = thumbnail != null || postThumbnail != null

    // マーカーの構築
    fun buildMarkers(rdItems: ArrayList<ReferenceLink>?, qaItems: ArrayList<ReferenceLink>?) {
        // rdItems yield markers for links whose source lies on this page. qaItems mark the images
        // and text boxes that are link destinations on this page. A null list skips its part, and
        // then no destination markers exist to exclude objects below.
        val currentPageKey = this.pageKey
        var rdMarkers: ArrayList<ElveTiaHost>? = null
        if (rdItems != null) {
            rdMarkers = ArrayList()
            for (item in rdItems) {
                if (StoragePaths.pageKeyFromUri(item.source.uri) == currentPageKey) {
                    // Links that DocumentManager reports as invalid get no marker.
                    if (!DocumentManager.isReferenceValid(item)) continue
                    val markerRect = item.source.markerFrame.toRectF()
                    // A marker sticking out past the left or top edge is shifted back inside
                    // without changing its size. For example, left −0.02 and right 0.03 become
                    // left 0 and right 0.05.
                    if (markerRect.left < 0.0f) markerRect.offset(-markerRect.left, 0.0f)
                    if (markerRect.top < 0.0f) markerRect.offset(0.0f, -markerRect.top)
                    val uri = item.source.uri
                    val itemType = item.source.type
                    rdMarkers.add(ElveTiaHost(uri, itemType, markerRect))
                }
            }
        }

        var qaMap: ArrayMap<String, ElveTiaHost>? = null
        if (qaItems != null) {
            val validObjectKeys = ArrayList<String>()
            for (item in qaItems) {
                if (StoragePaths.pageKeyFromUri(item.destination.uri) == currentPageKey) {
                    val uri = item.destination.uri
                    // URI を "/" で分割し、4番目以降の要素を取り出す
                    val parts = uri.split("/")
                    val subParts = ArrayList<String>()
                    for (i in 3 until parts.size) subParts.add(parts[i])
                    if (subParts.size > 2) {
                        if (!DocumentManager.isReferenceValid(item)) continue
                        validObjectKeys.add(subParts[2])
                    }
                }
            }
            qaMap = ArrayMap()
            // Each destination image that is not selected gets a marker at the top-left of its
            // visible crop. With frame x 0.1, width 0.4 and crop left 0.25, the marker's x is 0.4
            // × 0.25 + 0.1 = 0.2.
            for ((key, image) in images.snapshot("getDestMarkerRects")) {
                if (!image.selected && validObjectKeys.contains(image.key)) {
                    val cropRect = image.cropRect
                    val imageX = image.frame.width * cropRect.left + image.frame.x
                    val imageY = image.frame.height * cropRect.top + image.frame.y
                    val markerPoint = PointF(imageX, imageY)
                    val rect = ViewMetrics.getMarkerRect(markerPoint, true, MarkerType.image)
                    qaMap[key] = ElveTiaHost(key, DocumentItem.ItemType.image, rect)
                }
            }
            images.reset()

            // Text box destinations are marked at the frame's top-left corner. Like images, they
            // are keyed by their map key so the loops below can skip them.
            for ((key, textBox) in textBoxes.snapshot("getDestMarkerRects")) {
                if (!textBox.selected && validObjectKeys.contains(textBox.key)) {
                    val rect = ViewMetrics.getMarkerRect(PointF(textBox.frame.x, textBox.frame.y), true, MarkerType.text)
                    qaMap[key] = ElveTiaHost(key, DocumentItem.ItemType.text, rect)
                }
            }
            textBoxes.reset()
        }

        // The flag is raised only now, after all link work is done. drawMarkers sees an empty list
        // from here until the flag drops at the end.
        isLoadingMarkers = true
        this.markers = ArrayList()

        // Order in the list is: source links, destination hosts, ink annotations, images, text
        // boxes, sticky notes, answer maskings. drawMarkers paints in this order.
        rdMarkers?.forEach { this.markers.add(MarkersInfo(it, null)) }
        qaMap?.forEach { (_, host) -> this.markers.add(MarkersInfo(host, null)) }

        // Each of the following loops stops as soon as its store reports a writer. The list then
        // keeps whatever was gathered so far, and the later loops still run.
        for (entry in annotationObjects.snapshot("updateThumbnail")) {
            val inkAnnotation = entry.value
            if (annotationObjects.writing) {
                annotationObjects.reset()
                break
            }
            this.markers.add(MarkersInfo(null, WeakReference<TypedAnnotation>(inkAnnotation)))
        }
        annotationObjects.reset()

        for ((key, image) in images.snapshot("makeScreenCache")) {
            if (images.writing) {
                images.reset()
                break
            }
            // An image that already has a destination host gets no second, weakly held marker. The
            // same rule applies to text boxes, sticky notes and answer maskings below.
            if (qaMap == null || !qaMap.containsKey(key)) {
                this.markers.add(MarkersInfo(null, WeakReference<TypedAnnotation>(image)))
            }
        }
        images.reset()

        for ((key, textBox) in textBoxes.snapshot("makeScreenCache")) {
            if (textBoxes.writing) {
                textBoxes.reset()
                break
            }
            if (qaMap == null || !qaMap.containsKey(key)) {
                this.markers.add(MarkersInfo(null, WeakReference<TypedAnnotation>(textBox)))
            }
        }
        textBoxes.reset()

        for ((key, note) in stickyNotes.snapshot("makeScreenCache")) {
            if (stickyNotes.writing) {
                stickyNotes.reset()
                break
            }
            if (qaMap == null || !qaMap.containsKey(key)) {
                this.markers.add(MarkersInfo(null, WeakReference<TypedAnnotation>(note)))
            }
        }
        stickyNotes.reset()

        for ((key, annotation) in maskingAnnotations.snapshot("makeScreenCache")) {
            if (maskingAnnotations.writing) {
                maskingAnnotations.reset()
                break
            }
            if (qaMap == null || !qaMap.containsKey(key)) {
                this.markers.add(MarkersInfo(null, WeakReference<TypedAnnotation>(annotation)))
            }
        }
        maskingAnnotations.reset()
        // Lowered only after every store has been visited. From here on drawMarkers draws the new
        // list.
        isLoadingMarkers = false
    }

    fun applyFontScale(session: PdfDocumentSession?, pageIndex: Int) {
        // Returns with zoomScale unchanged when there is no session, no key at pageIndex, or no
        // page list. It is also unchanged when no page's key matches.
        if (session == null) return
        val pageKeyAtIndex = session.pageKeyAt(pageIndex) ?: return
        if (session.pages != null) {
            val pages = session.pageList ?: return
            for (page in pages) {
                if (page.key == pageKeyAtIndex) {
                    zoomScale = page.rotation
                    return
                }
            }
        }
    }

    fun updateThumbnail(bitmap: Bitmap?, thumbnailSize: SizeF, pageScreenRect: RectF) {
        // Sizes are truncated before the zero test, so a width of 0.8 counts as zero. Skipping the
        // drawing still falls through to updatePostThumbnail at the end.
        if (thumbnailSize.getWidth().toInt() != 0 && thumbnailSize.getHeight().toInt() != 0 && !isUpdatingThumbnail) {
            // `loaded` marks drawings still to be read (see needsLoad). They are read here so the
            // thumbnail draws them.
            if (loaded) {
                ensureDrawingsLoaded(pageKey)
            }

            isUpdatingThumbnail = true

            // A null bitmap discards the existing thumbnail, and no new one is drawn.
            if (bitmap == null) {
                thumbnail?.recycle()
                thumbnail = null
            } else {
                val previousThumbnail = thumbnail
                // The copy is mutable so a Canvas can draw on it. The old thumbnail is recycled
                // only when it is not the very bitmap just copied, so the caller's bitmap
                // survives.
                thumbnail = bitmap.copy(bitmap.getConfig(), true)
                if (previousThumbnail !== bitmap) previousThumbnail?.recycle()
                // A page with no keys keeps the plain copy with nothing drawn on it.
                if (annotations.items.isNotEmpty()) {
                    val bm = thumbnail
                    // If the copy failed, only the overlay is refreshed, and the flag is cleared
                    // first so that path is not blocked.
                    if (bm == null) {
                        isUpdatingThumbnail = false
                        updatePostThumbnail("updateThumb", thumbnailSize, pageScreenRect)
                        return
                    }
                    // fw and fh are the thumbnail's pixel size. Every drawer here scales the
                    // objects' normalised coordinates by them.
                    val fw = bm.getWidth().toFloat()
                    val fh = bm.getHeight().toFloat()
                    val canvas = Canvas(bm)
                    // 書き込み中に割り込まれた場合はサムネイルを破棄する
                    var interrupted = false

                    // Ink highlights are drawn first so later objects sit above them. This loop
                    // checks the key list's writing flag, not the annotationObjects map's.
                    for ((_, value) in annotationObjects.snapshot("updateThumbnail")) {
                        if (annotations.writing) {
                            annotationObjects.reset()
                            interrupted = true
                            break
                        }
                        val inkAnnotation = value as? InkAnnotation ?: continue
                        HighlightDrawer.drawHighlight(inkAnnotation, canvas, fw)
                    }

                    if (!interrupted) {
                        annotationObjects.reset()

                        for (key in annotations.snapshot("updateThumbnail")) {
                            if (annotations.writing) {
                                annotations.reset()
                                interrupted = true
                                break
                            }
                            // Maskings and answer maskings are left out of this bitmap.
                            // updatePostThumbnail draws them into the separate overlay.
                            if (key.type == AnnotationType.masking.value || key.type == AnnotationType.annotationMasking.value) {
                                continue
                            }
                            val obj = getObject(key.type, key.key) ?: continue
                            // Among highlighters only Shape objects are drawn here, with their
                            // stroke color. Every other highlighter kind is skipped.
                            if (obj.isHighlighter) {
                                if (obj is Shape) {
                                    AnnotationDrawer.drawHighlightInfo(Shape(obj, SizeF(fw, fh), false), canvas, Paint(), obj.strokeColor)
                                }
                                continue
                            }
                            if (obj is Shape) {
                                AnnotationDrawer.drawPathInfo(Shape(obj, SizeF(fw, fh), false), canvas)
                            } else if (obj is DrawingShape) {
                                val pathInfo = DrawingShape(obj, SizeF(fw, fh), false)
                                ShapeTool().drawPathInfoWithColor(pathInfo, canvas, pathInfo.strokeColor)
                            } else if (obj is TextBox) {
                                TextDrawer.drawText(obj, canvas, SizeF(fw, fh), zoomScale)
                            } else if (obj is InkAnnotation) {
                                // Ink annotations were already drawn by the first loop.
                                continue
                            } else if (obj is CroppedImageObject) {
                                ImageCache.drawCropped(documentKey!!, canvas, Paint(), obj, fw)
                            }
                        }
                        if (!interrupted) {
                            annotations.reset()
                        }
                    }

                    // When a writer interrupted either loop, the partly drawn thumbnail is
                    // dropped, and hasThumbnail then depends only on postThumbnail.
                    if (interrupted) {
                        thumbnail = null
                    }
                }
            }

            isUpdatingThumbnail = false
        }

        // Runs on every call, including skipped and interrupted ones, so the overlay always
        // follows the current maskings and sticky notes.
        updatePostThumbnail("updateThumb", thumbnailSize, pageScreenRect)
    }

    /**
     * Each object's key is appended to `annotations` and the object is put in its type's map. The
     * set of types touched decides which groups saveObjects writes.
     */
    fun addObjects(objectList: List<TypedAnnotation>, slickGestures: Boolean) {
        val types = ArraySet<Int>()
        for (annotation in objectList) {
            types.add(annotation.type)
            // The key is added before the type cast. If a cast fails, the key stays in the list
            // with no map entry, and readers then skip it through their null lookups.
            annotations.add(TypedKey(annotation.type, annotation.key))

            when (annotation.type) {
                AnnotationType.drawingBallPen.value,
                AnnotationType.drawingHighlighter.value -> {
                    val shape = annotation as? Shape ?: continue
                    drawings.put(annotation.key, shape)
                }
                AnnotationType.shape.value -> {
                    val drawingShape = annotation as? DrawingShape ?: continue
                    shapes.put(annotation.key, drawingShape)
                }
                AnnotationType.annotationBallPen.value,
                AnnotationType.annotationHighlighter.value -> {
                    val inkAnnotation = annotation as? InkAnnotation ?: continue
                    annotationObjects.put(annotation.key, inkAnnotation)
                }
                AnnotationType.imageFile.value -> {
                    (annotation as? CroppedImageObject)?.let { images.put(annotation.key, it) }
                    // Images and text boxes are counted even if their cast fails. Maskings, answer
                    // maskings and sticky notes are counted only after a successful cast, and
                    // pens, shapes and ink annotations never.
                    SessionHelper.incrementAnnotationCount()
                }
                AnnotationType.textbox.value -> {
                    (annotation as? TextBox)?.let { textBoxes.put(it.key, it) }
                    SessionHelper.incrementAnnotationCount()
                }
                AnnotationType.masking.value -> {
                    val masking = annotation as? ShapeInformation ?: continue
                    maskings.put(masking.key, masking)
                    SessionHelper.incrementAnnotationCount()
                }
                AnnotationType.annotationMasking.value -> {
                    val quizAnnotation = annotation as? QuizAnnotation ?: continue
                    maskingAnnotations.put(quizAnnotation.key, quizAnnotation)
                    SessionHelper.incrementAnnotationCount()
                }
                AnnotationType.stickyNote.value -> {
                    val stickyNote = annotation as? StickyNote ?: continue
                    stickyNotes.put(stickyNote.key, stickyNote)
                    SessionHelper.incrementAnnotationCount()
                }
            }
        }
        // Without slickGestures the objects are only held in memory, and a later saveObjects call
        // must write them.
        if (slickGestures) {
            saveObjects(types, forceSave = true, excludeGroups = false)
        }
    }

    /**
     * Appends (index in stored order, object) for each key in objKeyList whose object exists,
     * without clearing `result`. Those indexes are what insertObjects needs to put objects back in
     * place.
     */
    fun getObjectsByKeys(objKeyList: List<String>, result: ArrayList<Pair<Int, TypedAnnotation>>) {
        val allKeys = annotations.snapshot("eraseAnnotationTrajectory")
        for (index in allKeys.indices) {
            // getOrNull guards the index lookup; a missing entry is skipped rather than thrown on.
            val typedKey = allKeys.getOrNull(index) ?: continue
            if (objKeyList.contains(typedKey.getKey())) {
                var drawingObject: TypedAnnotation? = null
                when {
                    typedKey.getType() == AnnotationType.drawingBallPen.value ||
                            typedKey.getType() == AnnotationType.drawingHighlighter.value -> {
                        drawingObject = drawings.get(typedKey.getKey())
                    }
                    typedKey.getType() == AnnotationType.shape.value -> {
                        drawingObject = shapes.get(typedKey.getKey())
                    }
                    typedKey.getType() == AnnotationType.annotationBallPen.value ||
                            typedKey.getType() == AnnotationType.annotationHighlighter.value -> {
                        drawingObject = annotationObjects.get(typedKey.getKey())
                    }
                    typedKey.getType() == AnnotationType.textbox.value -> {
                        drawingObject = textBoxes.get(typedKey.getKey())
                    }
                    typedKey.getType() == AnnotationType.imageFile.value -> {
                        drawingObject = images.get(typedKey.getKey())
                    }
                    typedKey.getType() == AnnotationType.masking.value -> {
                        drawingObject = maskings.get(typedKey.getKey())
                    }
                    typedKey.getType() == AnnotationType.annotationMasking.value -> {
                        drawingObject = maskingAnnotations.get(typedKey.getKey())
                    }
                    typedKey.getType() == AnnotationType.stickyNote.value -> {
                        drawingObject = stickyNotes.get(typedKey.getKey())
                    }
                }
                if (drawingObject != null) {
                    result.add(Pair(index, drawingObject))
                }
            }
        }
        annotations.reset()
    }

    // 元の位置にオブジェクトを挿し戻して保存する
    fun insertObjects(objectWithIndexList: ArrayList<Pair<Int, TypedAnnotation>>) {
        // Every key is inserted at its recorded index. Given in ascending order, as
        // getObjectsByKeys produces, each lands where it was. For example, [A, C] with B at 1 and
        // then D at 3 becomes [A, B, C, D]. Unlike addObjects, this neither touches the session
        // count nor skips the save.
        val types = ArraySet<Int>()
        for ((index, annotation) in objectWithIndexList) {
            types.add(annotation.type)
            annotations.insert(index, TypedKey(annotation.type, annotation.key))

            when (annotation.type) {
                AnnotationType.drawingBallPen.value,
                AnnotationType.drawingHighlighter.value -> {
                    val shape = annotation as? Shape ?: continue
                    drawings.put(shape.key, shape)
                }
                AnnotationType.shape.value -> {
                    val drawingShape = annotation as? DrawingShape ?: continue
                    shapes.put(drawingShape.key, drawingShape)
                }
                AnnotationType.annotationBallPen.value,
                AnnotationType.annotationHighlighter.value -> {
                    val inkAnnotation = annotation as? InkAnnotation ?: continue
                    annotationObjects.put(inkAnnotation.key, inkAnnotation)
                }
                AnnotationType.imageFile.value -> {
                    val croppedImageObject = annotation as? CroppedImageObject ?: continue
                    images.put(croppedImageObject.key, croppedImageObject)
                }
                AnnotationType.textbox.value -> {
                    val textBox = annotation as? TextBox ?: continue
                    textBoxes.put(textBox.key, textBox)
                }
                AnnotationType.masking.value -> {
                    val masking = annotation as? ShapeInformation ?: continue
                    maskings.put(masking.key, masking)
                }
                AnnotationType.annotationMasking.value -> {
                    val quizAnnotation = annotation as? QuizAnnotation ?: continue
                    maskingAnnotations.put(quizAnnotation.key, quizAnnotation)
                }
                AnnotationType.stickyNote.value -> {
                    val stickyNote = annotation as? StickyNote ?: continue
                    stickyNotes.put(stickyNote.key, stickyNote)
                }
            }
        }
        saveObjects(types, forceSave = true, excludeGroups = false)
    }

    fun removeObjects(objectList: List<TypedAnnotation>, slickGestures: Boolean) {
        val types = ArraySet<Int>()
        val keys = ArrayList<String>()
        for (annotation in objectList) {
            types.add(annotation.type)
            keys.add(annotation.key)

            when (annotation.type) {
                AnnotationType.drawingBallPen.value,
                AnnotationType.drawingHighlighter.value -> {
                    drawings.remove(annotation.key)
                }
                AnnotationType.shape.value -> {
                    shapes.remove(annotation.key)
                }
                AnnotationType.annotationBallPen.value,
                AnnotationType.annotationHighlighter.value -> {
                    annotationObjects.remove(annotation.key)
                }
                AnnotationType.textbox.value -> {
                    textBoxes.remove(annotation.key)
                }
                AnnotationType.imageFile.value -> {
                    // An image's bitmap is dropped from ImageCache too, not only its entry in the
                    // map.
                    ImageCache.removeImage(documentKey!!, annotation.key)
                    images.remove(annotation.key)
                }
                AnnotationType.masking.value -> {
                    maskings.remove(annotation.key)
                }
                AnnotationType.annotationMasking.value -> {
                    maskingAnnotations.remove(annotation.key)
                }
                AnnotationType.stickyNote.value -> {
                    stickyNotes.remove(annotation.key)
                }
            }
        }

        // Keys are matched by key string alone, whatever their type, and gathered from a snapshot
        // first so the list itself is changed only under the writer protocol below.
        val keysToRemove = ArrayList<TypedKey>()
        for (typedKey in annotations.snapshot("___removeObjects")) {
            if (keys.contains(typedKey.getKey())) {
                keysToRemove.add(typedKey)
            }
        }
        annotations.reset()

        // Clears the store's snapshot before the list is edited.
        annotations.snapshot = null
        if (!keysToRemove.isEmpty()) {
            // The order matters. Setting `writing` makes the drawing loops abandon their pass,
            // waitForReadingEnd lets current readers finish, and only then is the list changed
            // under its lock. The flag is cleared afterwards.
            annotations.writing = true
            annotations.waitForReadingEnd()
            synchronized(annotations.lock) {
                annotations.items.removeAll(keysToRemove)
            }
            annotations.writing = false
        }
        // The save covers every type that lost an object, so both the key list file and those
        // groups are rewritten.
        if (slickGestures) {
            saveObjects(types, forceSave = true, excludeGroups = false)
        }
    }

    /**
     * Returns a new cache holding the page image with all visible objects drawn on it, or null
     * when the sizes are unusable, nothing can serve as a base, or a writer interrupts. The result
     * is not stored in `screenCache` by this method.
     */
    fun makeScreenCache(bitmap: Bitmap?, maskOpacity: Float, normalizedPageRect: RectF, screenSize: Size, includeSelected: Boolean, allowWithoutBase: Boolean): ScreenCache? {
        val width = normalizedPageRect.width()
        val height = normalizedPageRect.height()

        // A NaN, infinite, zero or negative page width or height gives null before any bitmap is
        // allocated.
        if (width.isNaN() || width.isInfinite() || width <= 0.0f) return null
        if (height.isNaN() || height.isInfinite() || height <= 0.0f) return null
        // There must be a base to draw on: the page bitmap, an existing cache, or the caller's
        // permission to start from an empty cache.
        if (bitmap == null && screenCache == null && !allowWithoutBase) {
            Log.w("screenCache", "don't makeScreenCache")
            return null
        }

        val pageSize = SizeF(width, height)
        val newCache = ScreenCache(pageSize)
        val isPrepared = newCache.prepare(normalizedPageRect, screenSize, Bitmap.Config.ARGB_8888)

        if (!isPrepared) return null

        val origin = newCache.origin
        // cacheRect is the area the cache covers, from its origin to origin plus size. Pen strokes
        // and shapes with no point inside it are not drawn.
        val cacheRect = RectF(origin.x, origin.y, newCache.size.getWidth() + origin.x, newCache.origin.y + newCache.size.getHeight())
        val paint = Paint()

        // Raised only while the base image is copied, so releaseScreenCache cannot free
        // `screenCache` during the copy.
        drawingScreenCache = true

        val previousCache = screenCache
        if (previousCache?.bitmap != null) {
            val previousBitmap = previousCache.bitmap
            if (previousBitmap != null && !previousBitmap.isRecycled()) {
                val newOrigin = newCache.origin
                val previousOrigin = previousCache.origin
                // The previous cache is reused only when its integer origin and exact size match.
                // Otherwise this clears the flag, releases the new cache and returns null.
                if (newOrigin.x.toInt() != previousOrigin.x.toInt() ||
                    newOrigin.y.toInt() != previousOrigin.y.toInt() ||
                    newCache.size.getWidth() != previousCache.size.getWidth() ||
                    newCache.size.getHeight() != previousCache.size.getHeight()) {
                    drawingScreenCache = false
                    newCache.release()
                    return null
                }
                // The old cache image is drawn at the new origin and `drawn` is set, so the page
                // bitmap below is not drawn again over it.
                newCache.canvas?.drawBitmap(previousCache.bitmap!!, newCache.origin.x, newCache.origin.y, paint)
                newCache.drawn = true
            }
        }

        if (!newCache.drawn && bitmap != null && !bitmap.isRecycled()) {
            // The page bitmap is stretched to the full page size and placed relative to the cache.
            // With origin (100, 50) and page left −20, left is −100 + 20 = −80. With page left 30
            // it is −100.
            val left = -newCache.origin.x - minOf(0.0f, normalizedPageRect.left)
            val top = -newCache.origin.y - minOf(0.0f, normalizedPageRect.top)
            val destRect = RectF(left, top, left + width, top + height)
            val srcRect = Rect(0, 0, bitmap.getWidth(), bitmap.getHeight())
            newCache.canvas?.drawBitmap(bitmap, srcRect, destRect, paint)
        }

        drawingScreenCache = false

        // Ink highlights go in first, and only when the cache reports that it is not yet cached. A
        // writer on the key list releases the new cache and returns null.
        for ((_, value) in annotationObjects.snapshot("makeScreenCache")) {
            if (annotations.writing) {
                annotationObjects.reset()
                newCache.release()
                return null
            }
            val inkAnnotation = value as? InkAnnotation ?: continue
            val canvas = if (newCache.isCached()) null else newCache.canvas
            if (canvas != null) {
                HighlightDrawer.drawHighlight(inkAnnotation, canvas, width)
            }
        }
        annotationObjects.reset()

        val stickyNoteKeys = ArrayList<TypedKey>()
        val maskingKeys = ArrayList<TypedKey>()

        // A second writer check covers this main loop too. Sticky notes and maskings are only
        // collected here, so they can be drawn afterwards on top of everything else.
        for (key in annotations.snapshot("makeScreenCache")) {
            if (annotations.writing) {
                annotations.reset()
                newCache.release()
                return null
            }
            val obj = getObject(key.type, key.key) ?: continue

            // When includeSelected is false, a selected object is drawn only if it has been
            // edited, using the shared BaseShape paint and the full page rect's size. A selected
            // but unedited object is left out of the cache.
            if (!includeSelected && obj.selected) {
                if (obj.edited) {
                    val strokePaint = BaseShape.strokePaint
                    val selectedSize = SizeF(normalizedPageRect.width(), normalizedPageRect.height())
                    val selectedWidth = selectedSize.getWidth()
                    if (obj.isHighlighter) {
                        if (obj is Shape) {
                            val pathInfo = Shape(obj, selectedSize, false)
                            val canvas = newCache.visibleCanvas() ?: continue
                            AnnotationDrawer.drawHighlightInfo(pathInfo, canvas, strokePaint, null)
                        } else if (obj is InkAnnotation) {
                            val canvas = newCache.visibleCanvas()
                            if (canvas != null) {
                                HighlightDrawer.drawHighlightAtAngle(obj, canvas, selectedSize.getWidth(), 0.0f)
                            }
                        } else if (obj is DrawingShape) {
                            val pathInfo = DrawingShape(obj, selectedSize, false)
                            val canvas = newCache.visibleCanvas() ?: continue
                            AnnotationDrawer.drawShapeInfo(pathInfo, canvas, strokePaint, null)
                        }
                    } else if (obj is Shape) {
                        val pathInfo = Shape(obj, selectedSize, false)
                        val canvas = newCache.canvas ?: continue
                        AnnotationDrawer.drawHighlightInfo(pathInfo, canvas, strokePaint, null)
                    } else if (obj is TextBox) {
                        if (!obj.temporary) {
                            newCache.canvas?.let { TextDrawer.drawText(obj, it, selectedSize, zoomScale) }
                        }
                    } else if (obj is InkAnnotation) {
                        newCache.canvas?.let { HighlightDrawer.drawHighlightAtAngle(obj, it, selectedWidth, 0.0f) }
                    } else if (obj is CroppedImageObject) {
                        val image = ImageCache.getImage(documentKey!!, obj.key)
                        if (image == null || image.isRecycled()) continue
                        val imageSize = Size(image.getWidth(), image.getHeight())
                        newCache.canvas?.let { obj.draw(it, BaseShape.fillPaint, image, imageSize, selectedWidth) }
                    } else if (obj is ShapeInformation) {
                        val pathInfo = ShapeInformation(obj, selectedSize)
                        val canvas = newCache.canvasOrNull() ?: continue
                        CurvedLinePainter().drawMaskingWithPaint(pathInfo, canvas, strokePaint, pathInfo.strokeColor)
                    } else if (obj is StickyNote) {
                        val stickyNoteIcon = DrawingResources.stickyNoteIconBitmap ?: continue
                        val canvas = newCache.canvasOrNull()
                        val frame = obj.frame
                        val scale = selectedSize.getWidth()
                        val scaledRect = frame.toRectF()
                        // Frames are in page-width units, so both axes scale by the width. A note
                        // at (0.1, 0.2) that is 0.05 wide, on a page 800 wide, lands at (80, 160)
                        // with a side of 40.
                        val destRect = RectF(
                            scaledRect.left * scale,
                            scaledRect.top * scale,
                            scaledRect.left * scale + scaledRect.width() * scale,
                            scaledRect.top * scale + scaledRect.height() * scale
                        )
                        val srcRect = Rect(0, 0, stickyNoteIcon.getWidth(), stickyNoteIcon.getHeight())
                        if (canvas != null) {
                            canvas.drawBitmap(stickyNoteIcon, srcRect, destRect, BaseShape.fillPaint)
                        }
                    } else if (obj is DrawingShape) {
                        val pathInfo = DrawingShape(obj, selectedSize, false)
                        val canvas = newCache.canvas ?: continue
                        AnnotationDrawer.drawShapeInfo(pathInfo, canvas, strokePaint, null)
                    }
                }
            } else if (key.type == AnnotationType.stickyNote.value) {
                // A sticky note that is unselected, or that is included because includeSelected is
                // true, is put off until every other object has been drawn.
                stickyNoteKeys.add(TypedKey(key.type, key.key))
            } else if (key.type != AnnotationType.masking.value && key.type != AnnotationType.annotationMasking.value) {
                // Highlighters draw on the visible canvas with a new paint and their own stroke
                // color. Highlighter kinds other than Shape and DrawingShape are skipped.
                if (obj.isHighlighter) {
                    if (obj is Shape) {
                        val pathInfo = Shape(obj, pageSize, false)
                        val canvas = newCache.visibleCanvas()
                        if (canvas != null) {
                            AnnotationDrawer.drawHighlightInfo(pathInfo, canvas, Paint(), pathInfo.strokeColor)
                        }
                    } else if (obj is DrawingShape) {
                        val pathInfo = DrawingShape(obj, pageSize, false)
                        val canvas = newCache.visibleCanvas()
                        if (canvas != null) {
                            AnnotationDrawer.drawShapeInfo(pathInfo, canvas, Paint(), pathInfo.strokeColor)
                        }
                    }
                } else if (obj is Shape) {
                    val pathInfo = Shape(obj, pageSize, false)
                    if (GeometryUtils.pointsIntersectRect(cacheRect, pathInfo.points)) {
                        // The tool is picked by pen mode, with BezierStrokeTool for any mode not
                        // listed. AnnotationDrawer uses the same mapping.
                        val tool: DrawingObject = when (pathInfo.mode) {
                            PenType.fountain.value -> SmoothPenBrush()
                            PenType.highlighter_squre.value -> LinePathTool()
                            PenType.masking.value -> CurvedLinePainter()
                            PenType.shape.value -> ShapeTool()
                            else -> BezierStrokeTool()
                        }
                        tool.drawPathToCache(pathInfo, newCache)
                    }
                } else if (obj is TextBox && !obj.temporary) {
                    newCache.canvas?.let { TextDrawer.drawText(obj, it, SizeF(width, height), zoomScale) }
                } else if (obj is CroppedImageObject) {
                    newCache.canvas?.let { ImageCache.drawCropped(documentKey!!, it, paint, obj, width) }
                } else if (obj is DrawingShape) {
                    val pathInfo = DrawingShape(obj, pageSize, false)
                    if (GeometryUtils.pointsIntersectRect(cacheRect, pathInfo.points)) {
                        ShapeTool().drawShapeToCache(pathInfo, newCache)
                    }
                }
            } else {
                maskingKeys.add(TypedKey(key.type, key.key))
            }
        }
        annotations.reset()

        // Sticky notes are drawn after all other objects so their icons sit above them, and
        // maskings are drawn after the notes.
        if (!stickyNoteKeys.isEmpty()) {
            val notePaint = Paint()
            for (key in stickyNoteKeys) {
                val note = getObject(key.type, key.key) as? StickyNote ?: continue
                val stickyNoteIcon = DrawingResources.stickyNoteIconBitmap ?: continue
                val canvas = newCache.canvasOrNull()
                val rect = note.frame
                val scale = pageSize.getWidth()
                val scaledRect = rect.toRectF()
                val destRect = RectF(
                    scaledRect.left * scale,
                    scaledRect.top * scale,
                    scaledRect.left * scale + scaledRect.width() * scale,
                    scaledRect.top * scale + scaledRect.height() * scale
                )
                val srcRect = Rect(0, 0, stickyNoteIcon.getWidth(), stickyNoteIcon.getHeight())
                if (canvas != null) {
                    canvas.drawBitmap(stickyNoteIcon, srcRect, destRect, notePaint)
                }
            }
        }

        // Maskings are painted with full paint alpha, and the caller's maskOpacity is passed to
        // the painter separately.
        for (key in maskingKeys) {
            val masking = getObject(key.type, key.key) ?: continue
            if (masking is ShapeInformation) {
                val canvas = newCache.canvasOrNull()
                val pathInfo = ShapeInformation(masking, pageSize)
                val maskPaint = Paint()
                maskPaint.setColor(masking.strokeColor)
                maskPaint.setAlpha(255)
                val path = CurvedLinePainter().buildMaskingPath(pathInfo)
                if (canvas != null) {
                    CurvedLinePainter().drawMasking(canvas, pathInfo, path, maskPaint, masking.strokeWidth, masking.mirrored, maskOpacity)
                }
            } else if (masking is QuizAnnotation) {
                val maskPath = Path()
                val quizAnnotation = QuizAnnotation(masking, pageSize)
                for (box in quizAnnotation.path) {
                    val bounds = box.bounds
                    // The multiplications by 1.0 leave the values unchanged, so each box is copied
                    // as is and added with a corner radius of 0.
                    val boxRect = RectF(bounds.left * 1.0f, bounds.top * 1.0f, bounds.left * 1.0f + bounds.width() * 1.0f, bounds.top * 1.0f + bounds.height() * 1.0f)
                    CurvedLinePainter().addRoundRect(maskPath, boxRect, 0.0f)
                }
                val maskPaint = Paint()
                maskPaint.setColor(masking.strokeColor)
                maskPaint.setAlpha(255)
                val canvas = newCache.canvasOrNull()
                if (canvas != null) {
                    CurvedLinePainter().drawMaskingPath(canvas, maskPath, maskPaint, 20.0f, masking.dirty, maskOpacity)
                }
            }
        }
        // A cache is returned even when no object was drawn.
        return newCache
    }

    /** The page's object maps (images, texts, drawings ...), as the thumbnail code reads them. */
    val objectStore: PageObjectStore get() = this

    /** The page's drawings are still to be read from disk (see ensureDrawingsLoaded). */
    val needsLoad: Boolean get() = loaded

    /** Reads the page's drawings if they are still pending, so a following save keeps them. */
    fun prepare() = ensureDrawingsLoaded(pageKey)

    /**
     * While all annotations are hidden this reports false, whatever the queue holds.
     * hasPendingAnnotations follows the same rule.
     */
    fun hasPendingDrawings(): Boolean {
        if (ConfigManager.isHideAllAnnotations()) {
            return false
        }
        return !this.pendingObjects.shapes.isEmpty()
    }

    fun hasPendingAnnotations(): Boolean {
        if (ConfigManager.isHideAllAnnotations()) {
            return false
        }
        return !this.pendingObjects.annotations.isEmpty()
    }

    /** The page has a change to undo (the toolbar's undo button state). */
    fun canUndo(): Boolean = hasPendingAnnotations()

    /** The page has an undone change to redo. */
    fun canRedo(): Boolean = hasPendingDrawings()

    // キャッシュとサムネイルのビットマップを解放
    fun releaseScreenCache() {
        // The screen cache is released first and does not depend on isUpdatingThumbnail. The
        // thumbnails are recycled only when no thumbnail drawing is in progress.
        if (!drawingScreenCache) {
            screenCache?.let {
                it.release()
                screenCache = null
            }
        }
        if (isUpdatingThumbnail) return

        thumbnail?.let {
            it.recycle()
            thumbnail = null
        }

        postThumbnail?.let {
            it.recycle()
            postThumbnail = null
        }
    }

    /**
     * With forceSave, JSON writes are queued for the key list and for each type group in `types`,
     * or for every group when excludeGroups is true. Without forceSave, the PageObjectStore
     * overload saves the same types.
     */
    fun saveObjects(types: Set<Int>, forceSave: Boolean, excludeGroups: Boolean) {
        // The document's modified date is updated on both paths, before any file work.
        DocumentManager.getDocumentInfo(documentKey!!)?.updateModifiedDate()

        val documentObjectsPath = StoragePaths.getDocumentObjectsPath(documentKey!!)
        val objectsDir = File(documentObjectsPath)
        // The objects directory is created when missing, so a page's first save has somewhere to
        // write.
        if (!objectsDir.exists()) {
            objectsDir.mkdirs()
        }

        if (forceSave) {
            val gson = GsonBuilder().setPrettyPrinting().create()
            // The key list file is the page key plus ".objects" inside the objects directory. For
            // page key "p1" that is ".../p1.objects".
            val objectFilesPath = String.format("%s/%s", documentObjectsPath, String.format("%s.%s", pageKey, "objects"))

            // The key list is snapshotted and released right away. The queued task holds this
            // copy, not the live list.
            val annotationList = annotations.snapshot("toSaveList")
            annotations.reset()

            val tasks = ArrayList<ObjectLoadResult>()
            // The first task is always the key list file, whatever `types` holds.
            tasks.add(ObjectLoadResult(objectFilesPath, gson, false, annotationList))

            val drawingBallPen = AnnotationType.drawingBallPen
            val drawingHighlighter = AnnotationType.drawingHighlighter
            if (types.contains(drawingBallPen.value) || types.contains(drawingHighlighter.value) || excludeGroups) {
                // Ball pen and highlighter share one request, built for drawingBallPen. Likewise
                // annotationBallPen covers both ink types. When buildLoadRequest returns null,
                // that group is neither queued nor checked.
                buildLoadRequest(documentObjectsPath, pageKey, drawingBallPen)?.let {
                    tasks.add(it)
                    CacheKeys.checkKeys(drawingBallPen.value, documentKey!!, this.pageKey)
                }
            }

            val shape = AnnotationType.shape
            if (types.contains(shape.value) || excludeGroups) {
                buildLoadRequest(documentObjectsPath, pageKey, shape)?.let {
                    tasks.add(it)
                    CacheKeys.checkKeys(shape.value, documentKey!!, pageKey)
                }
            }

            val annotationBallPen = AnnotationType.annotationBallPen
            val annotationHighlighter = AnnotationType.annotationHighlighter
            if (types.contains(annotationBallPen.value) || types.contains(annotationHighlighter.value) || excludeGroups) {
                buildLoadRequest(documentObjectsPath, pageKey, annotationBallPen)?.let {
                    tasks.add(it)
                    CacheKeys.checkKeys(annotationBallPen.value, documentKey!!, pageKey)
                }
            }

            val masking = AnnotationType.masking
            if (types.contains(masking.value) || excludeGroups) {
                buildLoadRequest(documentObjectsPath, pageKey, masking)?.let {
                    tasks.add(it)
                    CacheKeys.checkKeys(masking.value, documentKey!!, pageKey)
                }
            }

            val annotationMasking = AnnotationType.annotationMasking
            if (types.contains(annotationMasking.value) || excludeGroups) {
                buildLoadRequest(documentObjectsPath, pageKey, annotationMasking)?.let {
                    tasks.add(it)
                    CacheKeys.checkKeys(annotationMasking.value, documentKey!!, pageKey)
                }
            }

            val imageFile = AnnotationType.imageFile
            if (types.contains(imageFile.value) || excludeGroups) {
                // An added image's picture goes where ImageCache.loadBitmap reads it, as the import writes its images.
                val imageDir = DocumentManager.getDocumentInfo(documentKey!!)?.documentInfo?.getAttachmentImageDir()
                // Each image still holding a cachedBitmap is written to the document's attachment
                // image directory. The field is cleared first, so the next save does not write it
                // again.
                for (image in images.toList()) {
                    val bitmap = image.cachedBitmap ?: continue
                    image.cachedBitmap = null
                    ImageCache.saveBitmapToPath(documentKey!!, image.key, bitmap, imageDir)
                }
                buildLoadRequest(documentObjectsPath, pageKey, imageFile)?.let {
                    tasks.add(it)
                    CacheKeys.checkKeys(imageFile.value, documentKey!!, pageKey)
                }
            }

            val textBox = AnnotationType.textbox
            if (types.contains(textBox.value) || excludeGroups) {
                buildLoadRequest(documentObjectsPath, pageKey, textBox)?.let {
                    tasks.add(it)
                    CacheKeys.checkKeys(textBox.value, documentKey!!, pageKey)
                }
            }

            val stickyNote = AnnotationType.stickyNote
            if (types.contains(stickyNote.value) || excludeGroups) {
                buildLoadRequest(documentObjectsPath, pageKey, stickyNote)?.let {
                    tasks.add(it)
                    CacheKeys.checkKeys(stickyNote.value, documentKey!!, pageKey)
                }
            }

            // If no task handler exists, nothing is queued, and the forced path still returns
            // here.
            SaveManager.taskHandler?.queueJsonSaves(tasks)
            return
        }
        // Type values with no matching AnnotationType are dropped before delegating.
        saveObjects(documentObjectsPath, pageKey, types.mapNotNull { AnnotationType.fromValue(it) }.toSet(), excludeGroups)
    }

    /**
     * Paints the markers from the last buildMarkers pass onto the page drawn at ptPage with the
     * given pixel size. It does nothing without a canvas.
     */
    fun drawMarkers(canvas: Canvas?, ptPage: PointF, pageSize: com.belvirix.androidpdfium.util.Size, paint: Paint) {
        if (canvas == null) return
        // The four marker bitmaps are fetched once per call. A null bitmap only hides its marker
        // kind, except for ink and answer-masking markers, which fall back to a filled rectangle.
        val refBitmap = DrawingResources.markerBitmap(MarkerType.ref)
        val imgBitmap = DrawingResources.markerBitmap(MarkerType.image)
        val txtBitmap = DrawingResources.markerBitmap(MarkerType.text)
        val stickyNoteBitmap = DrawingResources.markerBitmap(MarkerType.stickyNote)

        val currentMarkers = if (isLoadingMarkers) ArrayList<MarkersInfo>() else markers

        for (markerInfo in currentMarkers) {
            // Link hosts include both source links and the destination hosts built for images and
            // text boxes. All of them draw with refBitmap, only when links are shown, and never
            // reach the object branch.
            val marker = markerInfo.refMarker
            if (marker != null) {
                if (ConfigManager.viewerSettings.isShowReferenceLink()) {
                    val visibleCanvasRect = RectF(ptPage.x, ptPage.y, ptPage.x + pageSize.getWidth(), ptPage.y + pageSize.getHeight())
                    // Marker rects are in page-width units, scaled by the width on both axes and
                    // then moved to the page origin. Left 0.1, top 0.5 and size 0.03 on a page 600
                    // wide at (20, 40) give (80, 340) with a side of 18.
                    val scaledMarkerRect = marker.rect.let {
                        RectF(
                            it.left * pageSize.getWidth(), it.top * pageSize.getWidth(),
                            it.left * pageSize.getWidth() + it.width() * pageSize.getWidth(),
                            it.top * pageSize.getWidth() + it.height() * pageSize.getWidth()
                        )
                    }
                    scaledMarkerRect.offset(ptPage.x, ptPage.y)
                    if (refBitmap != null) {
                        canvas.drawBitmap(refBitmap, Rect(0, 0, refBitmap.getWidth(), refBitmap.getHeight()), scaledMarkerRect, paint)
                    }
                }
                continue
            }
            // Object markers need their viewer setting. Entries whose weak referent is gone are
            // skipped.
            if (!ConfigManager.viewerSettings.isShowAnnotationMarker()) continue
            val obj = markerInfo.annotation?.get() ?: continue
            if (obj is InkAnnotation) {
                val rect = obj.markerFrame.toRectF().let {
                    RectF(
                        it.left * pageSize.getWidth(), it.top * pageSize.getWidth(),
                        it.left * pageSize.getWidth() + it.width() * pageSize.getWidth(),
                        it.top * pageSize.getWidth() + it.height() * pageSize.getWidth()
                    )
                }
                rect.offset(ptPage.x, ptPage.y)
                val inkType = obj.type
                val inkColor = obj.strokeColor
                val markerPaint = Paint()

                // Ball-pen ink uses the underline mask and solid bitmaps composited in its color.
                // Highlighter ink builds its marker inline. A missing resource leaves the result
                // null and leads to the rectangle fallback.
                val colorBitmap = if (inkType == AnnotationType.annotationBallPen.value) {
                    val mask = DrawingResources.markerUnderlineMaskBitmap
                    val solid = DrawingResources.markerUnderlineTBitmap
                    if (mask != null && solid != null) {
                        DrawingResources.compositeWithMask(inkColor, mask, solid)
                    } else null
                } else {
                    val mask = DrawingResources.markerHighlightMaskBitmap
                    if (mask != null) {
                        val solid = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888)
                        val solidCanvas = Canvas(solid)
                        val colorPaint = Paint()
                        // The solid bitmap is drawn with the ink color and copied onto
                        // alphaBitmap. DST_IN with the mask then keeps that color only where the
                        // mask is opaque, and the highlight overlay is drawn on top.
                        solidCanvas.drawColor(inkColor)
                        val alphaBitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888)
                        val alphaCanvas = Canvas(alphaBitmap)
                        colorPaint.setAntiAlias(true)
                        alphaCanvas.drawBitmap(solid, 0.0f, 0.0f, colorPaint)
                        colorPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_IN))
                        alphaCanvas.drawBitmap(mask, 0.0f, 0.0f, colorPaint)
                        colorPaint.setXfermode(null)
                        val tBitmap = DrawingResources.markerHighlightTBitmap
                        if (tBitmap != null) {
                            alphaCanvas.drawBitmap(tBitmap, 0.0f, 0.0f, colorPaint)
                        }
                        alphaBitmap
                    } else null
                }

                // An empty or missing marker bitmap falls back to a rectangle filled with the ink
                // color.
                if (colorBitmap != null && colorBitmap.getWidth() > 0 && colorBitmap.getHeight() > 0) {
                    markerPaint.setAlpha(255)
                    canvas.drawBitmap(colorBitmap, Rect(0, 0, colorBitmap.getWidth(), colorBitmap.getHeight()), rect, markerPaint)
                } else {
                    markerPaint.setStyle(Paint.Style.FILL)
                    markerPaint.setColor(inkColor)
                    canvas.drawRect(rect, markerPaint)
                }
            } else {
                var cropped: CroppedImageObject? = null
                var textBox: TextBox? = null
                var stickyNote: StickyNote? = null

                if (obj is CroppedImageObject) cropped = obj
                else if (obj is TextBox) textBox = obj
                else if (obj is QuizAnnotation) {
                    val quiz = obj
                    val drawRect = RectF(ptPage.x, ptPage.y, ptPage.x + pageSize.getWidth(), ptPage.y + pageSize.getHeight())
                    val focusRect = RectF(drawRect)
                    focusRect.offset(-drawRect.left, -drawRect.top)
                    val bounds = quiz.frame.toRectF().let {
                        RectF(
                            it.left * pageSize.getWidth(), it.top * pageSize.getWidth(),
                            it.left * pageSize.getWidth() + it.width() * pageSize.getWidth(),
                            it.top * pageSize.getWidth() + it.height() * pageSize.getWidth()
                        )
                    }
                    bounds.offset(ptPage.x, ptPage.y)
                    val maskColor = quiz.strokeColor
                    val markerPaint = Paint()

                    // The masking pen marker is blended in the masking's color only when both
                    // resource bitmaps exist. Otherwise the same rectangle fallback applies.
                    val colorBitmap = (DrawingResources.maskingPenMaskBitmap?.let { mask ->
                        DrawingResources.maskingPenTBitmap?.let { tBitmap ->
                            DrawingResources.compositeWithBlend(maskColor, mask, tBitmap)
                        }
                    })

                    if (colorBitmap != null && colorBitmap.getWidth() > 0 && colorBitmap.getHeight() > 0) {
                        markerPaint.setAlpha(255)
                        canvas.drawBitmap(colorBitmap, Rect(0, 0, colorBitmap.getWidth(), colorBitmap.getHeight()), bounds, markerPaint)
                    } else {
                        markerPaint.setStyle(Paint.Style.FILL)
                        markerPaint.setColor(maskColor)
                        canvas.drawRect(bounds, markerPaint)
                    }
                } else if (obj is StickyNote) {
                    stickyNote = obj
                }

                // The image marker sits on the visible crop. Frame (0.1, 0.2, 0.4 × 0.3) with crop
                // (0.25, 0, 0.5 × 1) gives (0.2, 0.2) to (0.4, 0.5). Rotation is converted from
                // radians to degrees, so π/2 becomes 90.
                if (cropped != null && imgBitmap != null && !cropped.selected) {
                    val frame = cropped.frame
                    val cropRect = cropped.cropBox
                    val fw = frame.width
                    val fh = frame.height
                    val rect = RectF(
                        cropRect.x * fw, cropRect.y * fh,
                        fw * (cropRect.width + cropRect.x),
                        (cropRect.height + cropRect.y) * fh
                    )
                    rect.offset(frame.x, frame.y)
                    val rotatedRect = ViewMetrics.getRotatedMarkerRect(rect, MarkerType.image, (cropped.rotation / Math.PI * 180.0).toFloat())
                    val scaledRect = rotatedRect.let {
                        RectF(
                            it.left * pageSize.getWidth(), it.top * pageSize.getWidth(),
                            it.left * pageSize.getWidth() + it.width() * pageSize.getWidth(),
                            it.top * pageSize.getWidth() + it.height() * pageSize.getWidth()
                        )
                    }
                    scaledRect.offset(ptPage.x, ptPage.y)
                    canvas.drawBitmap(imgBitmap, Rect(0, 0, imgBitmap.getWidth(), imgBitmap.getHeight()), scaledRect, Paint())
                }

                // Text box markers follow the box's rotation, converted from radians to degrees
                // the same way. Selected boxes get no marker.
                if (textBox != null && txtBitmap != null && !textBox.selected) {
                    val textRect = ViewMetrics.getRotatedMarkerRect(textBox.frame.toRectF(), MarkerType.text, (textBox.rotation / Math.PI * 180.0).toFloat())
                    val scaledTextRect = textRect.let {
                        RectF(
                            it.left * pageSize.getWidth(), it.top * pageSize.getWidth(),
                            it.left * pageSize.getWidth() + it.width() * pageSize.getWidth(),
                            it.top * pageSize.getWidth() + it.height() * pageSize.getWidth()
                        )
                    }
                    scaledTextRect.offset(ptPage.x, ptPage.y)
                    canvas.drawBitmap(txtBitmap, Rect(0, 0, txtBitmap.getWidth(), txtBitmap.getHeight()), scaledTextRect, Paint())
                }

                if (stickyNote != null && stickyNoteBitmap != null && !stickyNote.selected) {
                    // The sticky note marker is placed from the note's top-left point, the same
                    // way destination markers are placed.
                    val noteRect = ViewMetrics.getMarkerRect(PointF(stickyNote.frame.x, stickyNote.frame.y), true, MarkerType.stickyNote).let {
                        RectF(
                            it.left * pageSize.getWidth(), it.top * pageSize.getWidth(),
                            it.left * pageSize.getWidth() + it.width() * pageSize.getWidth(),
                            it.top * pageSize.getWidth() + it.height() * pageSize.getWidth()
                        )
                    }
                    noteRect.offset(ptPage.x, ptPage.y)
                    canvas.drawBitmap(stickyNoteBitmap, Rect(0, 0, stickyNoteBitmap.getWidth(), stickyNoteBitmap.getHeight()), noteRect, Paint())
                }
            }
        }
    }

    fun updatePostThumbnail(log: String, thumbnailSize: SizeF, pageScreenRect: RectF) {
        var width = thumbnailSize.getWidth()
        var height = thumbnailSize.getHeight()

        if (width > ViewMetrics.maxThumbnailWidth) {
            val ratio = ViewMetrics.maxThumbnailWidth / thumbnailSize.getWidth()
            width = ViewMetrics.maxThumbnailWidth
            height = thumbnailSize.getHeight() * ratio
        }
        if (height > ViewMetrics.maxThumbnailHeight) {
            val ratio = ViewMetrics.maxThumbnailHeight / thumbnailSize.getHeight()
            width = thumbnailSize.getWidth() * ratio
            height = ViewMetrics.maxThumbnailHeight
        }
        SizeF(width, height)
        // The overlay bitmap takes the full thumbnail size rounded to the nearest pixel: 120.5
        // gives 121. A side below 0.5 rounds to 0, and the method returns without change.
        val targetWidth = thumbnailSize.getWidth()
        val targetHeight = thumbnailSize.getHeight()
        val intWidth = (targetWidth + 0.5f).toInt()
        val intHeight = (targetHeight + 0.5f).toInt()

        if (intWidth <= 0 || intHeight <= 0) return

        // Maskings, answer maskings and sticky notes are collected in stored order. Objects that
        // are missing or of another class are skipped.
        val annotationsCopy = annotations.snapshot("updatePostThumbnail")
        val stickyNotes = ArrayList<StickyNote>()
        val maskingObjects = ArrayList<TypedAnnotation>()

        for (key in annotationsCopy) {
            if (key.getType() == AnnotationType.masking.value) {
                val shapeInfo = getObject(key.getType(), key.getKey()) as? ShapeInformation ?: continue
                maskingObjects.add(shapeInfo)
            } else if (key.getType() == AnnotationType.annotationMasking.value) {
                val quizAnnotation = getObject(key.getType(), key.getKey()) as? QuizAnnotation ?: continue
                maskingObjects.add(quizAnnotation)
            } else if (key.getType() == AnnotationType.stickyNote.value) {
                val stickyNote = getObject(key.getType(), key.getKey()) as? StickyNote ?: continue
                stickyNotes.add(stickyNote)
            }
        }
        annotations.reset()

        // A page with none of these has no overlay, so postThumbnail becomes null and no bitmap is
        // made.
        if (maskingObjects.isEmpty() && stickyNotes.isEmpty()) {
            postThumbnail = null
            return
        }

        // Raised while the overlay is drawn so releaseScreenCache leaves the thumbnails alone. It
        // is lowered at the end.
        isUpdatingThumbnail = true
        postThumbnail = null
        postThumbnail = Bitmap.createBitmap(intWidth, intHeight, Bitmap.Config.ARGB_8888)

        val backingPaint = Paint()
        val postBitmap = postThumbnail
        if (postBitmap != null) {
            val canvas = Canvas(postBitmap)

            for (note in stickyNotes) {
                val icon = DrawingResources.stickyNoteIconBitmap ?: continue
                val rect = note.frame
                // Note frames are in width units, as in makeScreenCache, so both axes scale by the
                // target width.
                val destRect = rect.toRectF().let {
                    RectF(
                        it.left * targetWidth, it.top * targetWidth,
                        it.left * targetWidth + it.width() * targetWidth,
                        it.top * targetWidth + it.height() * targetWidth
                    )
                }
                val src = Rect(0, 0, icon.getWidth(), icon.getHeight())
                canvas.drawBitmap(icon, src, destRect, backingPaint)
            }

            for (maskingObject in maskingObjects) {
                if (maskingObject is ShapeInformation) {
                    val drawSize = SizeF(targetWidth, targetHeight)
                    val shapePath = ShapeInformation(maskingObject, drawSize)
                    val path = CurvedLinePainter().buildMaskingPath(shapePath)
                    val painter = Paint()
                    painter.setColor(maskingObject.strokeColor)
                    painter.setAlpha(255)
                    // Overlay maskings use the thumbnail paint style and a fixed opacity of 0.9,
                    // not a caller's maskOpacity.
                    CurvedLinePainter().applyThumbnailStyle(painter)
                    CurvedLinePainter().drawMasking(canvas, shapePath, path, painter, maskingObject.strokeWidth, maskingObject.mirrored, 0.9f)
                } else if (maskingObject is QuizAnnotation) {
                    val drawPath = Path()
                    val drawSize = SizeF(targetWidth, targetHeight)
                    val quiz = QuizAnnotation(maskingObject, drawSize)
                    for (box in quiz.path) {
                        val bounds = box.bounds
                        val boxRect = RectF(
                            bounds.left * 1.0f, bounds.top * 1.0f,
                            bounds.left * 1.0f + bounds.width() * 1.0f,
                            bounds.top * 1.0f + bounds.height() * 1.0f
                        )
                        CurvedLinePainter().addRoundRect(drawPath, boxRect, 0.0f)
                    }
                    val painter = Paint()
                    painter.setColor(maskingObject.strokeColor)
                    CurvedLinePainter().applyThumbnailStyle(painter)
                    CurvedLinePainter().drawMaskingPath(canvas, drawPath, painter, 20.0f, maskingObject.dirty, 0.9f)
                    RectF(pageScreenRect).offset(-pageScreenRect.left, -pageScreenRect.top)
                }
            }
        }

        isUpdatingThumbnail = false
    }

    /**
     * For ALL and ANNOTATION, the newest pen, highlighter or shape key decides. If its object
     * exists it is returned alone. If it is missing, the full scan below runs instead.
     */
    fun getDrawingAnnotationObjects(type: AnnotationTool): ArrayList<TypedAnnotation> {
        val shapeList = ArrayList<TypedAnnotation>()
        val extraList = ArrayList<TypedAnnotation>()

        if (type == AnnotationTool.ALL || type == AnnotationTool.ANNOTATION) {
            var lastObj: TypedAnnotation? = null
            val annotationsCopy = annotations.snapshot("getLastDrawingObject")
            for (typedKey in annotationsCopy.reversed()) {
                if (typedKey.type == AnnotationType.drawingBallPen.value ||
                    typedKey.type == AnnotationType.drawingHighlighter.value) {
                    lastObj = drawings.get(typedKey.getKey())
                    break
                }
                if (typedKey.type == AnnotationType.shape.value) {
                    lastObj = shapes.get(typedKey.getKey())
                    break
                }
            }
            annotations.reset()
            if (lastObj != null) {
                return arrayListOf(lastObj)
            }
        }

        // LINK stops at the first hyperlink and MASKING at the first masking or answer masking,
        // returning only that object. If none is found, or for any other tool, every object seen
        // so far is returned in stored order.
        for (typedKey in annotations.snapshot("getDrawingAnnotationObject")) {
            val obj = getObject(typedKey.type, typedKey.key) ?: continue
            if (type == AnnotationTool.LINK) {
                if (typedKey.type == AnnotationType.hyperlink.value) {
                    shapeList.add(obj)
                    break
                }
            } else if (type == AnnotationTool.MASKING) {
                if (typedKey.type == AnnotationType.masking.value ||
                    typedKey.type == AnnotationType.annotationMasking.value) {
                    shapeList.add(obj)
                    break
                }
            }
            extraList.add(obj)
        }
        annotations.reset()
        return if (shapeList.isNotEmpty()) shapeList else extraList
    }

    /**
     * Holds no state. Each call makes a new tool chosen by pen mode and draws with it.
     */
    object AnnotationDrawer {

        fun drawPathInfo(pathInfo: Shape, canvas: Canvas) {
            val tool: DrawingObject = when (pathInfo.mode) {
                PenType.fountain.value -> SmoothPenBrush()
                PenType.highlighter_squre.value -> LinePathTool()
                PenType.masking.value -> CurvedLinePainter()
                PenType.shape.value -> ShapeTool()
                else -> BezierStrokeTool()
            }
            tool.drawPath(pathInfo, canvas)
        }

        /**
         * Draws with the given color, or the stroke color when it is null. For a highlighter mode
         * with a non-opaque color, the caller's paint gets LIGHTEN for gray colors and DARKEN
         * otherwise, and that blend mode stays on the paint after the call.
         */
        fun drawHighlightInfo(pathInfo: Shape, canvas: Canvas, paint: Paint, color: Int?) {
            val tool: DrawingObject = when (pathInfo.mode) {
                PenType.fountain.value -> SmoothPenBrush()
                PenType.highlighter_squre.value -> LinePathTool()
                PenType.masking.value -> CurvedLinePainter()
                PenType.shape.value -> ShapeTool()
                else -> BezierStrokeTool()
            }
            val drawColor = color ?: pathInfo.strokeColor

            if (pathInfo.mode == PenType.highlighter_squre.value ||
                pathInfo.mode == PenType.highlighter.value
            ) {
                // With an opaque color, the paint keeps whatever blend mode it already had.
                if (!ViewMetrics.isOpaque(pathInfo.strokeColor)) {
                    if (ViewMetrics.isGray(pathInfo.strokeColor)) {
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.LIGHTEN)
                    } else {
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)
                    }
                }
            }

            tool.drawPathWithPaint(pathInfo, canvas, paint, drawColor)
        }

        /**
         * Shapes always draw with ShapeTool, whatever their mode, in the given color or their
         * stroke color.
         */
        fun drawShapeInfo(pathInfo: DrawingShape, canvas: Canvas, paint: Paint, color: Int?) {
            val tool = ShapeTool()
            val drawColor = color ?: pathInfo.strokeColor
            tool.drawShapeWithPaint(pathInfo, canvas, paint, drawColor)
        }

        /**
         * Sets SRC_OVER on the caller's paint before drawing, replacing any blend mode left on it
         * earlier.
         */
        fun drawPathInfoSrcOver(pathInfo: Shape, canvas: Canvas, paint: Paint, color: Int?) {
            val tool: DrawingObject = when (pathInfo.mode) {
                PenType.fountain.value -> SmoothPenBrush()
                PenType.highlighter_squre.value -> LinePathTool()
                PenType.masking.value -> CurvedLinePainter()
                PenType.shape.value -> ShapeTool()
                else -> BezierStrokeTool()
            }
            val drawColor = color ?: pathInfo.strokeColor
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            tool.drawPathWithPaint(pathInfo, canvas, paint, drawColor)
        }
    }

    /**
     * Turns the page's objects with the page by [angle] degrees. [pageRect] is the page in
     * page-width units and [pageSize] its size: points and frames are rotated about the page and
     * rescaled by its width-to-height ratio, as the objects' own page rotations (image, text box,
     * note, masking) do. The annotation types that changed go into [types] for the save that
     * follows; ink annotations and answer maskings keep their place.
     */
    fun rotateObjects(types: MutableSet<Int>, pageRect: RectF, pageSize: com.belvirix.androidpdfium.util.Size, angle: Float) {
        val size = SizeF(pageSize.width, pageSize.height)
        // The ratio is width over height, so a 600 × 800 page gives 0.75. A zero height falls back
        // to 1, which avoids dividing by zero.
        val ratio = if (size.height == 0f) 1f else size.width / size.height
        fun turn(point: PointF): PointF =
            GeometryUtils.rotatePointInRect(point, pageRect, angle).let { PointF(it.x * ratio, it.y * ratio) }
        // Stroke points are turned through their PointF form and keep their own width.
        fun turn(point: app.drawing2.StrokePoint): app.drawing2.StrokePoint =
            turn(point.toPointF()).let { app.drawing2.StrokePoint(it.x, it.y, point.width) }

        // Each type is added only when its map has at least one object, so the following save
        // writes just the groups that changed.
        images.toList().forEach { it.applyRotation(pageRect, size, angle); types.add(AnnotationType.imageFile.value) }
        textBoxes.toList().forEach { it.rotateInPage(pageRect, size, angle); types.add(AnnotationType.textbox.value) }
        stickyNotes.toList().forEach { it.rotateInPage(pageRect, size, angle); types.add(AnnotationType.stickyNote.value) }
        maskings.toList().forEach { it.transformPoints(pageRect, size, angle); types.add(AnnotationType.masking.value) }
        // Pen and highlighter strokes add their own type, so one call can add both drawing types.
        drawings.toList().forEach { stroke ->
            stroke.replacePoints(stroke.points.map { turn(it) })
            types.add(stroke.type)
        }
        shapes.toList().forEach { shape ->
            shape.points = shape.points.mapTo(ArrayList()) { turn(it) }
            // Control points are turned into a new list first and then copied back into the same
            // list object. cachedBounds is cleared so no bounds computed from the old points
            // remain.
            val turnedControls = shape.controlPoints.map { turn(it) }
            shape.controlPoints.clear()
            shape.controlPoints.addAll(turnedControls)
            shape.cachedBounds = null
            types.add(AnnotationType.shape.value)
        }
    }
}
