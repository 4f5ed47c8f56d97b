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

    override fun getObjectType(): Int = app.drawing.model.AnnotationType.imageFile.value
}
