/*
 * Offsets a set of objects by a fixed size through their onDrag handlers. Redo passes the size as
 * given and undo passes it negated, so the two cancel out. Each object is looked up by its stored
 * index and key, and falls back to a search by key. The indices touched are then saved together
 * and the page is refreshed.
 */
package undo

import android.util.ArraySet
import android.util.SizeF
import annotation.ShapeInformation
import app.pagestore.PageCacheManager
import app.reference.AnnotationItem
import app.reference.ReferenceAction
import app.writing.WritingActivityRegistry

class ResizeObjectsCommand(
    documentKey: String,
    pageKey: String,
    objKeyList: ArrayList<Pair<Int, String>>,
    movingSize: SizeF
) : AnnotationItem(documentKey, pageKey) {
    /**
     * Always true, so both directions always save.
     */
    val reloadPage: Boolean = true
    val indexedKeys: List<Pair<Int, String>> = objKeyList
    val movingSize: SizeF = movingSize

    override fun redo() {
        val pageModel = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        val updatedIndexSet = ArraySet<Int>()
        for (keyPair in indexedKeys) {
            val keyIndex = keyPair.first
            val key = keyPair.second
            // The index is recorded even when no object is found for it.
            updatedIndexSet.add(keyIndex)
            // A key-only search is used when the lookup by index and key returns null.
            val obj = pageModel.getObject(keyIndex, key) ?: pageModel.findObject(key)
            if (obj != null) {
                val size = movingSize
                // Example: a movingSize of 12 by -5 calls onDrag(12, -5); undo then calls
                // onDrag(-12, 5).
                obj.onDrag(size.width, size.height)
            }
            if (obj is ShapeInformation) {
                val shapeInformation = obj
            }
        }
        if (reloadPage) {
            pageModel.saveObjects(updatedIndexSet, true, false)
        }
        WritingActivityRegistry.refreshPage(pageKey)
    }

    override fun getSyncAction(): ReferenceAction? {
        return null
    }

    override fun undo() {
        val pageModel = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        val updatedIndexSet = ArraySet<Int>()
        for (keyPair in indexedKeys) {
            val keyIndex = keyPair.first
            val key = keyPair.second
            updatedIndexSet.add(keyIndex)
            val obj = pageModel.getObject(keyIndex, key) ?: pageModel.findObject(key)
            if (obj != null) {
                val size = movingSize
                // Negated offsets reverse exactly the drag applied by redo.
                obj.onDrag(-size.width, -size.height)
            }
        }
        if (reloadPage) {
            pageModel.saveObjects(updatedIndexSet, true, false)
        }
        WritingActivityRegistry.refreshPage(pageKey)
    }
}
