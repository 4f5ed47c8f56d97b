/*
 * Gson-mapped content entry with immutable parsed fields plus a mutable sync slot set later.
 */
package response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName


data class EduDigitalContentsItem(
    @Expose @SerializedName("id") val id: String,
    @Expose @SerializedName("expireTime") val expireTime: Long,
    @Expose @SerializedName("publish") val publish: Boolean,
    @Expose @SerializedName("publisher") val publisher: String?,
    @Expose @SerializedName("image") val image: String?,
    @Expose @SerializedName("images") val images: ArrayList<String>?,
    @Expose @SerializedName("title") val title: String,
    @Expose @SerializedName("description") val description: String,
    @Expose @SerializedName("majorCategory") val majorCategory: String,
    @Expose @SerializedName("category") val category: String?,
    @Expose @SerializedName("subCategory") val subCategory: String?,
    @Expose @SerializedName("contentSize") val contentSize: Int,
    @Expose @SerializedName("stickerCount") val stickerCount: Int?,
) {
    /**
     * Declared in the body, so data-class equals, hashCode, toString and copy ignore it; a copy
     * starts with null.
     */
    var sync: SyncState? = null
    /**
     * Hashes id alone, so items sharing an id match even when other fields differ.
     */
    fun idHash() = id.hashCode()
}
