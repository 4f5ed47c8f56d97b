/*
 * Moves objects, chosen by key, to one end of a page's object list, and on undo puts them back at
 * their former indices. Redo records the original (index, key) pairs in previousObjectOrder, and
 * undo depends on them. An undo before any redo does nothing. Each move first removes the item
 * straight from the list's items under its lock, with editing set and prepareEdit called. The item
 * is then placed again with add or insertAt. Afterwards the list is reset, saved and the page
 * refreshed.
 */
package undo

import annotation.TypedKey
import app.pagestore.PageCacheManager
import app.pagestore.PageModel
import app.reference.AnnotationItem
import app.reference.ReferenceAction
import app.writing.WritingActivityRegistry

class ChangeObjectOrderCommand(
    documentKey: String,
    objKeyList: List<String>,
    objOdrDirection: PageModel.Edge,
    pageKey: String
) : AnnotationItem(documentKey, pageKey) {
    /**
     * Filled only by redo. Its indices come from a snapshot walk, so they are in ascending order.
     */
    var previousObjectOrder: List<Pair<Int, TypedKey>> = emptyList()
    val objectKeys: List<String> = objKeyList
    val direction: PageModel.Edge = objOdrDirection

    override fun redo() {
        val pageModel = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
        val keysToMove = objectKeys
        val dr = direction
        val newObjectOrder = ArrayList<Pair<Int, TypedKey>>()
        // Example: the list [a,b,c,d] with keys b and d records (1,b) and (3,d).
        pageModel.objectList.snapshot("___changeObjectOrder").forEachIndexed { index, item ->
            val entry = item as TypedKey
            if (keysToMove.contains(entry.key)) {
                newObjectOrder.add(Pair(index, entry))
            }
        }
        for (pair in newObjectOrder) {
            val objectList = pageModel.objectList
            val item: TypedKey? = pair.second
            // take the item out of the list before placing it again
            objectList.cachedSnapshot = null
            if (item != null) {
                objectList.editing = true
                objectList.prepareEdit()
                synchronized(objectList.lock) {
                    objectList.items.remove(item)
                }
                objectList.editing = false
            }
            // Ordinal 0 appends and ordinal 1 inserts at the front. For [a,b,c,d] moving b then d,
            // appending gives [a,c,b,d]. Inserting at the front gives [d,b,a,c], which reverses
            // their relative order.
            when (dr.ordinal) {
                0 -> pageModel.objectList.add(pair.second)
                1 -> pageModel.objectList.insertAt(0, pair.second)
            }
        }
        pageModel.objectList.reset()
        // An empty set is passed as the first argument to saveObjects.
        pageModel.saveObjects(emptySet(), true, false)
        previousObjectOrder = newObjectOrder
        WritingActivityRegistry.refreshPage(pageKey)
    }

    override fun getSyncAction(): ReferenceAction? {
        return null
    }

    override fun undo() {
        // Nothing was recorded, so there is no order to restore.
        if (!previousObjectOrder.isEmpty()) {
            val pageModel = PageCacheManager.getPageCache(documentKey, pageKey) ?: return
            val previousOrder = previousObjectOrder
            pageModel.objectList.snapshot("___restoreObjectOrder")
            for (pair in previousOrder) {
                val objectList = pageModel.objectList
                val item: TypedKey? = pair.second
                // take the item out of the list before placing it again
                objectList.cachedSnapshot = null
                if (item != null) {
                    objectList.editing = true
                    objectList.prepareEdit()
                    synchronized(objectList.lock) {
                        objectList.items.remove(item)
                    }
                    objectList.editing = false
                }
                // Pairs are restored in ascending index order, so earlier inserts do not shift
                // later targets. From [d,b,a,c], removing b and d leaves [a,c]. Inserting b at 1
                // gives [a,b,c], and d at 3 gives [a,b,c,d].
                pageModel.objectList.insertAt(pair.first, pair.second)
            }
            pageModel.objectList.reset()
            pageModel.saveObjects(emptySet(), true, false)
            WritingActivityRegistry.refreshPage(pageKey)
        }
    }
}
