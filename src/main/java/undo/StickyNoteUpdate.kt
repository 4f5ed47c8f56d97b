/*
 * Switches one sticky note between a recorded original and a new frame and text: applyNew writes
 * the new pair and applyOriginal writes the original one. The note is found by its key in the page
 * cache. If the cache is missing, or nothing under that key is a StickyNote, nothing changes,
 * nothing is saved and the page is not redrawn.
 */
package undo

import annotation.StickyNote
import app.drawing.model.AnnotationType
import app.drawing2.PageRect
import app.pagestore.PageCacheManager
import app.reference.AnnotationItem
import app.reference.ReferenceAction
import app.writing.WritingActivityRegistry

class StickyNoteUpdate(documentKey: String, pageKey: String, objectKey: String, orgFrame: PageRect, newFrame: PageRect, orgText: String, newText: String) : AnnotationItem(documentKey, pageKey) {
    val refresh = true
    val objectKey = objectKey
    val orgFrame = PageRect(orgFrame)
    val newFrame = PageRect(newFrame)
    /**
     * The texts are rebuilt from their characters, so these fields hold their own String
     * instances.
     */
    val orgText = String(orgText.toCharArray())
    val newText = String(newText.toCharArray())

    override fun applyNew() {
        val targetPageCache = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        (targetPageCache.findAnnotation(objectKey) as? StickyNote)?.let { sticky ->
            sticky.frame = newFrame
            sticky.text = newText
            // Only sticky-note objects are saved, and this happens before the page is redrawn.
            if (refresh) {
                targetPageCache.saveObjects(setOf(AnnotationType.stickyNote.value), true, false)
            }
            WritingActivityRegistry.refreshPage(pageKey)
        }
    }

    override fun applyOriginal() {
        val targetPageCache = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        (targetPageCache.findAnnotation(objectKey) as? StickyNote)?.let { sticky ->
            sticky.frame = orgFrame
            sticky.text = orgText
            if (refresh) {
                targetPageCache.saveObjects(setOf(AnnotationType.stickyNote.value), true, false)
            }
            WritingActivityRegistry.refreshPage(pageKey)
        }
    }

    override fun createUndo(): ReferenceAction? {
        // An undo item cannot generated
        return null
    }
}
