/*
 * Holds a document key, rebuilt as a new String from its characters, and an empty ArrayMap with
 * untyped keys and values.
 */
package app.rentetro

import androidx.collection.ArrayMap

class RenteTro(docKey: String) {
    val docKey: String

    val store: ArrayMap<Any?, Any?>

    init {
        val charArray = docKey
            .toCharArray()
        this.docKey = kotlin.text.String(charArray)
        store = ArrayMap<Any?, Any?>()
    }
}
