package app.content

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName


class ContentInfo {
    @SerializedName("key")
    @Expose
    val key : String
    @SerializedName("contentId")
    @Expose
    val contentId : String?
    @SerializedName("copyright")
    @Expose
    val copyright : String?
    @SerializedName("packs")
    @Expose
    var packs : MutableList<String>? = null
        private set
    @SerializedName("updateTime")
    @Expose
    val updateTime : Long

    /**
     * The single pack is put into a fresh ArrayList, so packs starts with exactly one name.
     */
    constructor(key: String, contentId: String, copyright: String, pack: String, updateTime: Long) {
        this.key = key
        this.contentId = contentId
        this.copyright = copyright
        if(this.packs == null) {
            this.packs = ArrayList()
        }
        this.packs?.add(pack)
        this.updateTime = updateTime
    }

    constructor(
        key: String,
        contentId: String,
        copyright: String,
        packs: ArrayList<String>,
        updateTime: Long
    ) {
        this.key = key
        this.contentId = contentId
        this.copyright = copyright
        // The caller's list is stored as it is, not copied, so later changes to that list show
        // here.
        this.packs = packs
        this.updateTime = updateTime
    }
}
