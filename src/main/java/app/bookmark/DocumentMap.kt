/*
 * Top level of a recording's sync data: document key to PageObjectMap, then page key to
 * ObjectValueMap, then object key to recording time. addPageObject creates missing levels and
 * returns false only when the object key is already on that page; getObjects returns null when the
 * document or page is absent.
 */
package app.bookmark

import android.util.ArrayMap

class DocumentMap {
    @JvmField val documents: ArrayMap<String, PageObjectMap> = ArrayMap()

    constructor()

    fun addPageObject(value: Double, documentKey: String, pageKey: String, objectKey: String): Boolean {
        if (documents.containsKey(documentKey)) {
            val pageMap = documents[documentKey]
            return pageMap?.addObject(value, pageKey, objectKey) == true
        } else {
            val newPageMap = PageObjectMap()
            newPageMap.addObject(value, pageKey, objectKey)
            documents[documentKey] = newPageMap
            return true
        }
    }

    fun getObjects(documentKey: String, pageKey: String): ObjectValueMap? {
        var result: ObjectValueMap? = null
        if (documents.containsKey(documentKey)) {
            val pageMap = documents[documentKey]
            if (pageMap != null && pageMap.pages.containsKey(pageKey)) {
                result = pageMap.pages[pageKey]
            }
        }
        return result
    }
}
