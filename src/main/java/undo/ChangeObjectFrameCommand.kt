/*
 * Switches a cropped image object between two sets of frame, crop ratio and angle. Redo applies
 * the new values and undo applies the original ones. Both look up the page and then the object by
 * key. They return quietly if the page is not cached or the object is missing or is not a
 * CroppedImageObject. After the change, image-file objects are saved and the page is refreshed.
 */
package undo

import app.drawing.model.AnnotationType
import app.drawing2.PageRect
import app.pagestore.PageCacheManager
import app.reference.AnnotationItem
import app.reference.ReferenceAction
import app.writing.WritingActivityRegistry
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject

class ChangeObjectFrameCommand(
    documentKey: String,
    pageKey: String,
    val objectKey: String,
    orgFrame: PageRect,
    newFrame: PageRect,
    orgCropRatio: PageRect,
    newCropRatio: PageRect,
    val orgAngle: Double,
    val newAngle: Double
) : AnnotationItem(documentKey, pageKey) {
    /**
     * Always true, so both redo and undo always save.
     */
    val notifyOnChange: Boolean = true
    /**
     * Each rectangle is wrapped in a new PageRect instead of being stored as passed.
     */
    val orgFrame: PageRect = PageRect(orgFrame)
    val newFrame: PageRect = PageRect(newFrame)
    val orgCropRatio: PageRect = PageRect(orgCropRatio)
    val newCropRatio: PageRect = PageRect(newCropRatio)

    override fun redo() {
        val pageModel = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        val imageObject = pageModel.findObject(objectKey) as? CroppedImageObject ?: return
        // The frame is converted with toRect, while the crop ratio is passed as a PageRect.
        imageObject.updateFrame(newFrame.toRect())
        imageObject.updateCropRatio(newCropRatio)
        imageObject.updateAngle(newAngle)
        if (notifyOnChange) {
            // Only objects of the image-file annotation type are included in the save.
            pageModel.saveObjects(setOf(AnnotationType.imageFile.value), true, false)
        }
        WritingActivityRegistry.refreshPage(pageKey)
    }

    override fun getSyncAction(): ReferenceAction? {
        // Frame changes produce no reference sync action.
        return null
    }

    override fun undo() {
        val pageModel = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        val imageObject = pageModel.findObject(objectKey) as? CroppedImageObject ?: return
        imageObject.updateFrame(orgFrame.toRect())
        imageObject.updateCropRatio(orgCropRatio)
        imageObject.updateAngle(orgAngle)
        if (notifyOnChange) {
            pageModel.saveObjects(setOf(AnnotationType.imageFile.value), true, false)
        }
        WritingActivityRegistry.refreshPage(pageKey)
    }
}
