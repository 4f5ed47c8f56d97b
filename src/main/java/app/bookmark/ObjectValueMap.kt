/*
 * Object key to recording time for one page; addObject keeps the first time for a key and returns
 * false on any repeat.
 */
package app.bookmark

import android.util.ArrayMap

class ObjectValueMap {
    @JvmField val objects: ArrayMap<String, Double> = ArrayMap()

    fun addObject(objectKey: String, value: Double): Boolean {
        if (!objects.containsKey(objectKey)) {
            objects[objectKey] = value
            return true
        }
        return false
    }
}
