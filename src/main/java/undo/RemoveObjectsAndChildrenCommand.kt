/*
 * Replaces chosen objects with the pieces they consist of. Shapes are split with splitShapes and
 * line-type DrawingShapes give their subShapes. All other objects are just removed. Undo removes
 * the pieces and inserts the originals again at their recorded indices. It also turns off
 * expandChildren, so a later redo puts back the same pieces already held in childObjects instead
 * of splitting again.
 */
package undo

import annotation.DrawingShape
import annotation.Shape
import annotation.TypedAnnotation
import app.drawing.model.ShapeType
import app.pagestore.PageCacheManager
import app.reference.AnnotationItem
import app.reference.ReferenceAction
import app.writing.WritingActivityRegistry

class RemoveObjectsAndChildrenCommand(
    objKeyList: ArrayList<String>,
    documentKey: String,
    pageKey: String
) : AnnotationItem(documentKey, pageKey) {
    val childObjects: ArrayList<TypedAnnotation> = ArrayList()
    /**
     * Becomes false at the first undo and is never set back.
     */
    var expandChildren: Boolean = true
    val objectPairs: ArrayList<Pair<Int, TypedAnnotation>> = ArrayList()

    init {
        val pageModel = PageCacheManager.getPageCache(this.documentKey, pageKey)
        if (pageModel != null) {
            pageModel.getObjectsByKeys(objKeyList, objectPairs)
        }
    }

    override fun redo() {
        val pageModel = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        val removeItems = ArrayList<TypedAnnotation>()
        for (pair in objectPairs) {
            // Every original is removed, whatever its type.
            removeItems.add(pair.second)
            val element = pair.second
            if (element is Shape) {
                if (!expandChildren) {
                    continue
                }
                val children = element.splitShapes()
                for (child in children) {
                    (child as? Shape)?.addMidPoint()
                }
                childObjects.addAll(children)
                // Cached bounds and regions of the split original are cleared.
                element.cachedBounds = null
                element.regions = null
            } else if (element is DrawingShape) {
                // Only DrawingShapes whose shapeType is the line value give up their sub-shapes.
                if (!expandChildren || element.shapeType != ShapeType.line.value) {
                    continue
                }
                childObjects.addAll(element.subShapes)
                element.clearCache()
            }
        }
        pageModel.removeObjects(removeItems, true)
        // The originals are removed before the pieces are added.
        pageModel.addObjects(childObjects, true)
        WritingActivityRegistry.refreshPage(pageKey)
    }

    override fun getSyncAction(): ReferenceAction? {
        return null
    }

    override fun undo() {
        val pageModel = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        // If nothing was split, there is nothing to remove.
        if (!childObjects.isEmpty()) {
            pageModel.removeObjects(childObjects, true)
        }
        expandChildren = false
        pageModel.insertObjects(objectPairs)
        WritingActivityRegistry.refreshPage(pageKey)
    }
}
