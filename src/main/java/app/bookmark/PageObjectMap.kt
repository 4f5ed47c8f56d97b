/*
 * Page keys of one document mapped to their ObjectValueMap; addObject creates a page's map on
 * first use, returning true then, and otherwise passes on whether the object was new.
 */
package app.bookmark

import android.util.ArrayMap

class PageObjectMap {
    @JvmField val pages: ArrayMap<String, ObjectValueMap> = ArrayMap()

    fun addObject(value: Double, pageKey: String, objectKey: String): Boolean {
        return if (pages.containsKey(pageKey)) {
            pages[pageKey]?.addObject(objectKey, value) == true
        } else {
            val ov = ObjectValueMap()
            ov.addObject(objectKey, value)
            pages[pageKey] = ov
            true
        }
    }
}
