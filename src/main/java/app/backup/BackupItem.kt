/*
 * Snapshots a FileItem into Gson-serializable backup fields, copying its key, name and color into
 * new strings and reading its dates and favorite state once, at construction.
 */
package app.backup

import app.fileitem.FileItem
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.TimeFormats

class BackupItem(item: FileItem) {

    @Expose
    @SerializedName("originKey")
    private val originKey = String(item.key.toCharArray())

    @Expose
    @SerializedName("color")
    val color = item.getColor()?.let { String(it.toCharArray()) }

    /**
     * Null dates fall back to the current time in seconds.
     */
    @Expose
    @SerializedName("modifiedDate")
    val modifiedDate = item.getModifiedDate() ?: TimeFormats.currentTimeSeconds

    @Expose
    @SerializedName("createDate")
    val createDate = item.getCreateDate() ?: TimeFormats.currentTimeSeconds

    @Expose
    @SerializedName("favorite")
    val favorite = item.isFavorite()

    @Expose
    @SerializedName("name")
    val name = String(item.name.toCharArray())
}
