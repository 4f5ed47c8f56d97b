/*
 * Wraps one FileItem under the JSON name "item", starting with an empty item so the holder is
 * never empty.
 */
package app.fileitem

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class ItemHolder {
    @SerializedName("item")
    @Expose
    @JvmField
    var item: FileItem = FileItem()

    fun getItem(): FileItem {
        return this.item
    }

    fun setItem(item: FileItem) {
        this.item = item
    }
}
