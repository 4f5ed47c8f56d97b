/*
 * Serializes only a FileItem's key and favorite flag, read once at construction, as a smaller
 * backup record than BackupItem.
 */
package app.backup

import app.fileitem.FileItem
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BackupItemSummary(item: FileItem) {

    @Expose
    @SerializedName("originKey")
    private val originKey = String(item.key.toCharArray())

    @Expose
    @SerializedName("favorite")
    private val favorite = item.isFavorite()
}
