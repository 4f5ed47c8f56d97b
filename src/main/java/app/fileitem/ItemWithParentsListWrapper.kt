/*
 * Puts a list of item-and-ancestor pairs under the JSON name "data" for Gson.
 */
package app.fileitem

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ItemWithParentsListWrapper(data: List<ItemWithParents>) {
    @SerializedName("data")
    @Expose
    val items: List<ItemWithParents> = data
}
