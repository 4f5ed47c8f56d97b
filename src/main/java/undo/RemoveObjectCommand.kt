/*
 * Deletes objects by key from a page and keeps each one with its index, so undo can insert it back
 * in place. The objects and any note references whose destination targets them are captured once,
 * when the command is constructed. If the page is not cached at that point, both lists stay empty
 * and later redo and undo change nothing. getSyncAction reports the captured references.
 */
package undo

import annotation.TypedAnnotation
import app.document.core.DocumentManager
import app.pagestore.PageCacheManager
import app.reference.AnnotationItem
import app.reference.ReferenceAction
import app.reference.ReferenceList
import app.reference.ReferenceOperation
import app.writing.WritingActivityRegistry
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink

class RemoveObjectCommand(
    objKeyList: List<String>,
    documentKey: String,
    pageKey: String
) : AnnotationItem(documentKey, pageKey) {
    val removedEntries: ArrayList<Pair<Int, TypedAnnotation>> = ArrayList()
    val removedObjects: ArrayList<ReferenceLink> = ArrayList()

    init {
        val pageModel = PageCacheManager.getPageCache(this.documentKey, pageKey)
        if (pageModel != null) {
            // Fills removedEntries with (index, object) pairs for the given keys.
            pageModel.getObjectsByKeys(objKeyList, removedEntries)
            val noteRefs = DocumentManager.getNoteRefs(documentKey)
            if (noteRefs != null) {
                for (ref in noteRefs) {
                    // A reference is kept when its destination's target key is one of the removed
                    // keys.
                    if (objKeyList.contains(ref.destination.targetKey)) {
                        removedObjects.add(ref)
                    }
                }
            }
        }
    }

    override fun redo() {
        val pageModel = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        val removeItems = ArrayList<TypedAnnotation>()
        // Only the objects are needed for removal; the indices are kept for undo.
        for (entry in removedEntries) {
            removeItems.add(entry.second)
        }
        pageModel.removeObjects(removeItems, true)
        WritingActivityRegistry.refreshPage(pageKey)
    }

    override fun getSyncAction(): ReferenceAction? {
        if (!removedObjects.isEmpty()) {
            return ReferenceAction(ReferenceOperation.REMOVEOBJECT_WITH_REFERENCE, ReferenceList(removedObjects))
        }
        return null
    }

    override fun undo() {
        val pageModel = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        // Receives the pairs with their indices, so the objects return to their former positions.
        pageModel.insertObjects(removedEntries)
        WritingActivityRegistry.refreshPage(pageKey)
    }
}
