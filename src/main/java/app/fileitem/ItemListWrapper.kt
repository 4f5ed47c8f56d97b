/*
 * Puts a list of items under the JSON name "data" for Gson.
 */
package app.fileitem

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ItemListWrapper(data: List<FileItem>) {
    @SerializedName("data")
    @Expose
    val items: List<FileItem> = data
}
