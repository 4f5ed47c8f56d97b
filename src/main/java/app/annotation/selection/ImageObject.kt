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
}
