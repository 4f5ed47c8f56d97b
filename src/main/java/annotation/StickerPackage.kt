package annotation

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class StickerPackage {
    @Expose
    @SerializedName("stickers")
    var stickers: List<RecentSticker>
        private set

    @Expose
    @SerializedName("key")
    var key: String
        private set

    @Expose
    @SerializedName("title")
    var title: String

    @Expose
    @SerializedName("contentCode")
    var contentCode: String
        private set

    @Expose
    @SerializedName("copyright")
    var copyright: String? = null
        private set

    /**
     * May be null when the package has no password.
     */
    @Expose
    @SerializedName("password")
    var password: ByteArray?
        private set

    /**
     * Every field ends up as the matching parameter. The stickers list and the password array are
     * stored by reference, not copied.
     */
    constructor(
        key: String,
        title: String,
        contentCode: String,
        copyright: String?,
        password: ByteArray?,
        stickers: List<RecentSticker>
    ) {
        val lst3 = ArrayList<RecentSticker>()
        this.stickers = lst3
        lst3.addAll(lst3)
        val str = this.copyright
        if (str != null) {
            val cArray = str.toCharArray()
            val str2 = String(cArray)
        }
        this.stickers = stickers
        this.key = key
        this.title = title
        this.contentCode = contentCode
        this.copyright = copyright
        this.password = password
    }
}
