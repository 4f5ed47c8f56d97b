package app.annotation.selection

import app.drawing2.PageRect

/**
 * Represents an image object with cropping capability.
 */
class ImageObject(
    objKey: String,
    frame: PageRect,
    cropRatio: PageRect,
    val cropScale: Double
) : BaseObject(objKey, frame) {
    
    /**
     * Copied like the frame, so the crop ratio stays fixed while the source annotation is edited.
     */
    val cropRatio: PageRect = PageRect(cropRatio)  // Use copy

    /** The image's key; as a transform's start state, the object it belongs to. */
    val objectId: String get() = objKey
    val startFrame: PageRect get() = frame
    val startContentRect: PageRect get() = cropRatio
    /** The angle, which the selection snapshot carries in [cropScale]. */
    val startRotation: Double get() = cropScale

    @JvmName("frameOf")
    fun getFrame(): PageRect = frame
    fun getContentRect(): PageRect = cropRatio
    fun getRotation(): Double = cropScale

    /** Set while a resize handle drags the image. */
    var isResizing = false

    /**
     * An image dragged out of a page (the editor's drop): [bounds] in units of the page width,
     * no crop, from a document under [copyrightSource] (null when free).
     */
    constructor(bounds: android.graphics.RectF, copyrightSource: String?) :
        this(java.util.UUID.randomUUID().toString().uppercase(), PageRect(bounds), PageRect(android.graphics.RectF(0f, 0f, 1f, 1f)), 0.0) {
        this.copyrightSource = copyrightSource
    }

    /** The dragged image's picture and its document's copyright source (see the drop constructor). */
    var bitmap: android.graphics.Bitmap? = null
    var copyrightSource: String? = null

    override fun getObjectType(): Int = app.drawing.model.AnnotationType.imageFile.value
}
