/*
 * Wraps one typed annotation (a cropped image, a text box or a sticky note) as an editable shape
 * that the page's selection layer can move, resize, rotate or crop. The constructor multiplies the
 * annotation's frame by scale to get bounds in view units, and setBoundary divides by a scale
 * factor to write edited bounds back into the annotation's frame. Type checks on annotationData
 * decide the selection type and whether the shape is selectable, movable or flipped, and crop mode
 * swaps the image's full bounds for its visible cropped region. onTouchStart and onTouchEnd store
 * a snapshot of the annotation in selectedObject, which startState returns, while target builds a
 * fresh snapshot on every read.
 */
package app.annotation.selection

import android.graphics.PointF
import android.graphics.RectF
import annotation.DrawingShape
import annotation.Shape
import annotation.ShapeInformation
import annotation.StickyNote
import annotation.TextBox
import annotation.TypedAnnotation
import app.shape.EditableShape
import app.shape.ShapeObject
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import geometry.GeometryUtils

/**
 * The frame is taken in the annotation's own units, and scale converts it to view units for
 * bounds.
 */
class AnnotationSelectionView(
    documentKey: String,
    objectId: Int,
    val scale: Float,
    val annotationData: TypedAnnotation
) : EditableShape() {

    /** Selection mode. */
    enum class SelectionMode {
        /**
         * FRAME is the starting mode (see mode), and only CROP is compared anywhere in this class,
         * through isCropMode.
         */
        FRAME,
        CROP,
        ROTATE,
        RESIZE,
        NONE
    }

    /**
     * Reported as the lock state by isLocked; only the image branch of init writes it, setting it
     * to false.
     */
    var needsRedraw: Boolean = false
    /**
     * label and objectId are set on the base shape before any bounds, whatever the annotation
     * type.
     */
    init {
        label = documentKey
        this.objectId = objectId
       
        if (annotationData is CroppedImageObject) {
            
            this.needsRedraw = false

            val frame = annotationData.getFrame().toRectF()

            // Each edge and the size are scaled the same way, e.g. frame (10, 20, 110, 70) at
            // scale 2 gives bounds (20, 40, 220, 140).
            val left = frame.left * scale
            val top = frame.top * scale
            val width = frame.width() * scale
            val height = frame.height() * scale

            bounds = RectF(left, top, left + width, top + height)
            // Images and text boxes take their rotation from the annotation; sticky notes leave
            // rotation untouched, and other annotation types set neither bounds nor rotation here.
            rotation = annotationData.getRotation().toFloat()
        } else if (annotationData is TextBox) {
            val frame = annotationData.getFrame().toRectF()

            val left = frame.left * scale
            val top = frame.top * scale
            val width = frame.width() * scale
            val height = frame.height() * scale

            bounds = RectF(left, top, left + width, top + height)
            rotation = annotationData.getRotation().toFloat()
        } else if (annotationData is StickyNote) {
            val frame = annotationData.getFrame().toRectF()

            val left = frame.left * scale
            val top = frame.top * scale
            val width = frame.width() * scale
            val height = frame.height() * scale

            bounds = RectF(left, top, left + width, top + height)
        }
    }

    /**
     * For images this is the visible cropped region in view units (see computeRect); every other
     * type falls back to the base shape's bounds.
     */
    override fun getBoundsCopy(): RectF {
        return computeRect() ?: super.getBoundsCopy()
    }

    /**
     * Delegates so that both accessors always give the same rectangle.
     */
    override fun getBoundsClone(): RectF {
        return getBoundsCopy()
    }

    var mode: SelectionMode = SelectionMode.FRAME
    var selectedObject: BaseObject? = null

    /**
     * Crop mode changes the result for images only; a text box or sticky note gives the same type
     * in every mode.
     */
    override fun getSelectionType(): ShapeObject.SelectionType {
        val anno = annotationData
        if (anno is CroppedImageObject) {
            if (mode == SelectionMode.CROP) {
                return ShapeObject.SelectionType.IMAGE_CROP
            }
            return ShapeObject.SelectionType.IMAGE_OBJECT;
        } else if (anno is TextBox) {
            return ShapeObject.SelectionType.TEXTBOX_OBJECT
        } else if (anno is StickyNote) {
            return ShapeObject.SelectionType.STICKYNOTE_OBJECT
        }

        return ShapeObject.SelectionType.NONE
    }

    /**
     * A temporary text box is never selectable; every other annotation is.
     */
    override fun isSelectable(): Boolean {
        val anno = annotationData
        if (anno is TextBox) {
            if (anno.temporary) return false
        }
        return true
    }

    override fun isLocked(): Boolean {
        return needsRedraw
    }

    /**
     * Only in crop mode does an image report its cropped region here; outside crop mode every type
     * uses the base boundary, unlike getBoundsCopy.
     */
    override fun getBoundaryRect(): RectF {
        return if (isCropMode()) {
            computeRect() ?: super.getBoundaryRect()
        } else {
            super.getBoundaryRect()
        }
    }

    /**
     * Temporary text boxes and all sticky notes stay in place; everything else may be dragged.
     */
    override fun isMovable(): Boolean {
        val anno = annotationData
        if (anno is TextBox) {
            if (anno.temporary) return false
        } else if (anno is StickyNote) {
            return false
        }
        return true
    }

    /**
     * The first matching type check decides, so an annotation that is both a Shape and a
     * ShapeInformation returns true from the Shape check.
     */
    override fun isFlipped(): Boolean {
        val anno = annotationData
        if (anno is CroppedImageObject) {
            if (isCropMode()) return false
            return true
        }
        if (anno is Shape) return true
        if (anno is TextBox) return false
        if (anno is DrawingShape) return false
        if (anno is ShapeInformation) return true
        return false
    }

    /**
     * The old snapshot is cleared first, so annotation types other than the three below leave
     * selectedObject null.
     */
    override fun onTouchStart() {
        selectedObject = null
        val anno = annotationData
        if (anno is CroppedImageObject) {
            selectedObject = ImageObject(anno.getObjectKey(), anno.getFrame(), anno.getCropBox(), anno.getRotation())
        } else if (anno is TextBox) {
            selectedObject = TextBoxObject(anno.getObjectKey(), anno.getFrame(), anno.getColumns(), anno.getText(), anno.getRotation())
        } else if (anno is StickyNote) {
            selectedObject = BaseObject(anno.getObjectKey(), anno.getFrame())
        }
    }

    /**
     * This overwrites the snapshot taken in onTouchStart, so after the touch ends startState
     * reflects the annotation as it ended.
     */
    override fun onTouchEnd() {
        selectedObject = null
        val anno = annotationData
        if (anno is CroppedImageObject) {
            selectedObject = ImageObject(anno.getObjectKey(), anno.getFrame(), anno.getCropBox(), anno.getRotation())
        } else if (anno is TextBox) {
            selectedObject = TextBoxObject(anno.getObjectKey(), anno.getFrame(), anno.getColumns(), anno.getText(), anno.getRotation())
        } else if (anno is StickyNote) {
            selectedObject = BaseObject(anno.getObjectKey(), anno.getFrame())
        }
    }

    /**
     * The crop rect is treated as fractions of the frame, e.g. frame x 100, y 50, width 200,
     * height 100 with crop (0.25, 0, 0.75, 1) gives (50, 0, 150, 100), offset to (150, 50, 250,
     * 150), then at scale 2 (300, 100, 500, 300).
     */
    fun computeRect(): RectF? {
        val anno = annotationData
        if (anno !is CroppedImageObject) return null
        val scaleX: Float = anno.getFrame().width
        val scaleY: Float = anno.getFrame().height
        val cr: RectF = anno.getCropRect()
        val rectF: RectF = RectF(
            cr.left * scaleX,
            cr.top * scaleY,
            cr.right * scaleX,
            cr.bottom * scaleY
        )
        rectF.offset(anno.getFrame().x, anno.getFrame().y)

        val left = rectF.left * scale
        val top = rectF.top * scale
        val width = rectF.width() * scale
        val height = rectF.height() * scale

        return RectF(left, top, left + width, top + height)
    }

    /**
     * Unlike getBoundaryRect, this uses the cropped region whenever the annotation is an image,
     * whatever the mode; the fallback is a copy, so callers may change it without touching bounds.
     */
    fun getBoundaryRect2(): RectF {
        computeRect()?.let { return it }
        return RectF(bounds)
    }

    /**
     * extraWidth widens the right edge before rotating, e.g. (0, 0, 100, 50) with 20 becomes (0,
     * 0, 120, 50); the four corners are then turned about the center and the axis-aligned box
     * around them is returned.
     */
    fun getRotatedBounds(extraWidth: Float?): RectF {
        var bounds = getBoundaryRect2()
        if (extraWidth != null) {
            bounds.right += extraWidth
        }
        val deg = getRotationDegrees()
        if (deg != 0.0) {
            val a = PointF(bounds.left, bounds.top)
            val b = PointF(bounds.right, bounds.top)
            val c = PointF(bounds.left, bounds.bottom)
            val d = PointF(bounds.right, bounds.bottom)
            val center = PointF(bounds.centerX(), bounds.centerY())

            // If rotatePoint gives null, the unrotated corner is used instead.
            val ra = GeometryUtils.rotatePoint(a, center, deg) ?: a
            val rb = GeometryUtils.rotatePoint(b, center, deg) ?: b
            val rc = GeometryUtils.rotatePoint(c, center, deg) ?: c
            val rd = GeometryUtils.rotatePoint(d, center, deg) ?: d

            val points = listOf(ra, rb, rc, rd)
            bounds = GeometryUtils.boundsOfPointFs(points)
        }
        return bounds
    }

    fun isCropMode() = (mode == SelectionMode.CROP)

    /**
     * True only for an image that reports itself cropped; other types always give false.
     */
    fun isFlipped2(): Boolean {
        val anno = annotationData
        if (anno is CroppedImageObject) {
            return anno.isCropped()
        }
        return false
    }

    /**
     * Updates the boundary based on scale factor.
     */
    fun setBoundary(boundary: RectF, scaleFactor: Float) {
        // bounds takes the caller's RectF instance itself, so later changes to that rectangle also
        // change bounds.
        this.bounds = boundary
        // A zero factor is treated as 1 to avoid dividing by zero.
        val scale = if (scaleFactor == 0f) 1f else scaleFactor

        // This reverses the scaling in init, e.g. boundary (20, 40, 220, 140) with factor 2 gives
        // frame (10, 20, 110, 70).
        val newFrame = RectF(
            boundary.left / scale,
            boundary.top / scale,
            boundary.right / scale,
            boundary.bottom / scale
        )

        // Other annotation types keep their frame; only bounds changes for them.
        val anno = annotationData
        if (anno is CroppedImageObject) {
            anno.setFrame(newFrame)
        } else if (anno is TextBox) {
            anno.setFrame(newFrame)
        } else if (anno is StickyNote) {
            anno.setFrame(newFrame)
        }
    }

    /**
     * The selected object as it stands now: a fresh snapshot of the annotation's key, frame and
     * crop (image) or columns and text (text box), with the angle in the last argument.
     */
    val target: BaseObject
        get() {
            // Unlike the touch snapshots, any other annotation type still yields a BaseObject,
            // built from its key and its bounds at scale 1.
            val anno = annotationData
            return when (anno) {
                is CroppedImageObject -> ImageObject(anno.getObjectKey(), anno.getFrame(), anno.getCropBox(), anno.getRotation())
                is TextBox -> TextBoxObject(anno.getObjectKey(), anno.getFrame(), anno.getColumns(), anno.getText(), anno.getRotation())
                is StickyNote -> BaseObject(anno.getObjectKey(), anno.getFrame())
                else -> BaseObject(anno.key, app.drawing2.PageRect(anno.getBounds(1f)))
            }
        }

    /** The snapshot taken when the touch started, for the transform's undo record. */
    val startState: BaseObject? get() = selectedObject

    /** The selection's bounds, unscaled. */
    fun getBounds(): RectF = getBoundsClone()

    /** The selected image's picture; null when the selection holds no image or it is not loaded. */
    val bitmap: android.graphics.Bitmap? get() = (annotationData as? CroppedImageObject)?.cachedBitmap

    /**
     * The object's visible frame (an image's cropped part) in its own page units, the bounds
     * divided by [scale]; the writing fragment's selection sticker scales it to the page.
     */
    fun getAnnotationRect(): RectF = GeometryUtils.divideRect(getBoundaryRect2(), scale)
}
