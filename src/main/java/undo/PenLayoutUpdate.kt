/*
 * Writes a recorded layout back onto annotations of one page: applyNew uses layoutData and
 * applyOriginal uses orgLayoutData. Each strokeMap key is tried as a ball-pen stroke, a masking
 * shape and a drawing shape. Each eraseMap entry updates a cropped image, and each shapeMap entry
 * resets a text box. Afterwards the page cache saves the five affected types and the page is
 * redrawn. When no cache exists for the document and page keys, the method returns before
 * changing, saving or redrawing anything.
 */
package undo

import annotation.DrawingShape
import annotation.Shape
import annotation.ShapeInformation
import annotation.TextBox
import app.annotation.selection.ShapeData
import app.drawing.model.AnnotationType
import app.pagestore.PageCacheManager
import app.reference.AnnotationItem
import app.reference.ReferenceAction
import app.writing.WritingActivityRegistry
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject

class PenLayoutUpdate(documentKey: String, pageKey: String, penLayoutData: ShapeData, penOrgLayoutData: ShapeData) : AnnotationItem(documentKey, pageKey)
{
    /**
     * refresh is fixed at true, so both apply methods end by saving the cache.
     */
    val refresh = true
    val layoutData = penLayoutData
    val orgLayoutData = penOrgLayoutData

    override fun applyNew()
    {
        // Returns without a redraw when the page has no cache.
        val targetPageCache = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        layoutData.strokeMap.forEach {
            val key = it.key
            // The same key is looked up under three annotation types. The safe casts skip any
            // lookup that is missing or of another class, so only the objects found are changed.
            val shape = targetPageCache.getObject(AnnotationType.drawingBallPen.value, key) as? Shape
            shape?.let { shp ->
                shp.replacePoints(it.value.points)
                // rotate is given the entry's strokeWidth value after the points are replaced.
                shp.rotate = it.value.strokeWidth
            }

            val maskingShape = targetPageCache.getObject(AnnotationType.masking.value, key) as? ShapeInformation
            maskingShape?.let { shp ->
                shp.copyPoints(it.value.points)
                shp.rotate = it.value.strokeWidth
            }

            val shpe = targetPageCache.getObject(AnnotationType.shape.value, key) as? DrawingShape
            shpe?.let { shp ->
                shp.applyShapeType(it.value.shapeType)
                shp.points = it.value.points
                shp.sides = it.value.pointCount
                shp.controlPointList = it.value.segments

            }
        }

        layoutData.eraseMap.forEach {
            val key = it.key
            val target = it.value
            // eraseMap entries act as image layouts: frame, cropRatio and cropScale go to the
            // image's frame, cropBox and rotation.
            val imageItem = targetPageCache.getObject(AnnotationType.imageFile.value, key) as? CroppedImageObject
            imageItem?.let { item ->
                item.setFrame(target.frame.toRectF())
                item.cropBox = target.cropRatio
                item.rotation = target.cropScale
            }
        }

        layoutData.shapeMap.forEach {
            val key = it.key
            val textbox = targetPageCache.getObject(AnnotationType.textbox.value, key) as? TextBox
            textbox?.let { item ->
                item.setContent(it.value.frame, it.value.columns, it.value.text, it.value.fontSize)
            }
        }

        if (refresh) {
            // All five types are saved together, including types that no entry touched.
            targetPageCache.saveObjects(setOf(AnnotationType.drawingBallPen.value, AnnotationType.shape.value, AnnotationType.masking.value, AnnotationType.imageFile.value, AnnotationType.textbox.value), true, false)
        }

        // The redraw is requested after the objects are updated and saved.
        WritingActivityRegistry.refreshPage(pageKey)
    }

    /**
     * Restores the recorded layout. Like applyNew it also restores text boxes from shapeMap, and
     * the save set includes textbox.
     */
    override fun applyOriginal()
    {
        val targetPageCache = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        // The per-key updates are the same as in applyNew, but here they are read from
        // orgLayoutData.
        orgLayoutData.strokeMap.forEach {
            val key = it.key
            val shape = targetPageCache.getObject(AnnotationType.drawingBallPen.value, key) as? Shape
            shape?.let { shp ->
                shp.replacePoints(it.value.points)
                shp.rotate = it.value.strokeWidth
            }
            val shpe = targetPageCache.getObject(AnnotationType.shape.value, key) as? DrawingShape
            shpe?.let { shp ->
                shp.applyShapeType(it.value.shapeType)
                shp.points = it.value.points
                shp.sides = it.value.pointCount
                shp.controlPointList = it.value.segments
            }
            val maskingShape = targetPageCache.getObject(AnnotationType.masking.value, key) as? ShapeInformation
            maskingShape?.let { shp ->
                shp.copyPoints(it.value.points)
                shp.rotate = it.value.strokeWidth
            }
        }
        orgLayoutData.eraseMap.forEach {
            val key = it.key
            val target = it.value
            val imageItem = targetPageCache.getObject(AnnotationType.imageFile.value, key) as? CroppedImageObject
            imageItem?.let { item ->
                item.setFrame(target.frame.toRectF())
                item.cropBox = target.cropRatio
                item.rotation = target.cropScale
            }
        }
        // Text boxes are restored from shapeMap.
        orgLayoutData.shapeMap.forEach {
            val key = it.key
            val textbox = targetPageCache.getObject(AnnotationType.textbox.value, key) as? TextBox
            textbox?.let { item ->
                item.setContent(it.value.frame, it.value.columns, it.value.text, it.value.fontSize)
            }
        }

        if (refresh) {
            targetPageCache.saveObjects(setOf(AnnotationType.drawingBallPen.value, AnnotationType.shape.value, AnnotationType.masking.value, AnnotationType.imageFile.value, AnnotationType.textbox.value), true, false)
        }

        WritingActivityRegistry.refreshPage(pageKey)
    }

    /**
     * Returns null, so this item yields no separate undo action.
     */
    override fun createUndo(): ReferenceAction? {
        return null
    }
}
