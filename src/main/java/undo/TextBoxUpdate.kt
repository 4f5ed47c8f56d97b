/*
 * Switches one text box between an original and a new content snapshot, each made of a frame, a
 * list of paragraph blocks, text and a scale. Both apply methods find the text box by key and pass
 * their snapshot to setContent in one call. They then save the text-box objects and redraw the
 * page. A missing cache, or no TextBox under the key, leaves everything untouched.
 */
package undo

import app.drawing.model.AnnotationType
import app.drawing2.PageRect
import app.drawing2.ParagraphBlock
import app.pagestore.PageCacheManager
import app.reference.AnnotationItem
import app.reference.ReferenceAction
import app.writing.WritingActivityRegistry
import annotation.TextBox

class TextBoxUpdate(documentKey: String, pageKey: String, objectKey: String, orgFrame: PageRect, newFrame: PageRect, orgColumns: List<ParagraphBlock>, newColumns: List<ParagraphBlock>, orgText: String, newText: String, oldScale: Double, newScale: Double) : AnnotationItem(documentKey, pageKey) {
    val refresh = true
    val objectKey = objectKey
    val orgFrame = PageRect(orgFrame)
    val newFrame = PageRect(newFrame)
    /**
     * Column lists are kept as given, while the texts below are rebuilt from their characters.
     */
    val orgColumns = orgColumns
    val newColumns = newColumns
    val orgText = String(orgText.toCharArray())
    val newText = String(newText.toCharArray())
    /**
     * The scale fills setContent's last argument, the slot where PenLayoutUpdate passes fontSize.
     */
    val orgScale = oldScale
    val newScale = newScale

    override fun applyNew() {
        val targetPageCache = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        (targetPageCache.findAnnotation(objectKey) as? TextBox)?.let { textbox ->
            textbox.setContent(newFrame, newColumns, newText, newScale)
            // Only text-box objects are saved, and the page is redrawn after that.
            if (refresh) {
                targetPageCache.saveObjects(setOf(AnnotationType.textbox.value), true, false)
            }
            WritingActivityRegistry.refreshPage(pageKey)
        }
    }

    override fun applyOriginal() {
        val targetPageCache = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        (targetPageCache.findAnnotation(objectKey) as? TextBox)?.let { textbox ->
            textbox.setContent(orgFrame, orgColumns, orgText, orgScale)
            if (refresh) {
                targetPageCache.saveObjects(setOf(AnnotationType.textbox.value), true, false)
            }
            WritingActivityRegistry.refreshPage(pageKey)
        }
    }

    override fun createUndo(): ReferenceAction? {
        // An undo item cannot generated
        return null
    }
}
