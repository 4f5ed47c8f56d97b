/*
 * Describes one page template, extending NotePageConfigureItem, for Gson through the @Expose
 * fields and for manual parsing through serialize. Several properties are computed rather than
 * stored: fileURL, thumbnailRes, isCustomTemplate and templateRelativePath. For these, values
 * assigned during parsing are ignored on read. templateRelativePath selects the planner, custom or
 * default folder in the same order as TemplateDataProvider.getTemplateDir.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader

import app.drawing.model.StoragePaths

class TemplateItem : NotePageConfigureItem() {

    /**
     * The default 3 is Color.YELLOW.
     */
    @Expose
    @SerializedName("color")
    var color: Int = 3

    @Expose
    @SerializedName("fileHash")
    var fileHash: String = ""

    // Always read back as empty, whatever value was stored
    @Expose
    @SerializedName("fileURL")
    var fileURL: String? = ""
        get() = ""

    // The thumbnail resource is the template's file name
    @Expose
    @SerializedName("thumbnailRes")
    var thumbnailRes: String? = ""
        get() = fileName

    @Expose
    @SerializedName("thumbnailName")
    var thumbnailName: String = ""

    @Expose
    @SerializedName("copyright")
    var copyright: String? = null

    @Expose
    @SerializedName("isPlanner")
    var isPlanner: Boolean = false

    @Expose
    @SerializedName("hash")
    var hash: String = ""

    @Expose
    @SerializedName("contentId")
    var contentId: String = ""

    @Expose
    @SerializedName("updateTime")
    var updateTime: Long = 0L

    @Expose
    @SerializedName("contentSize")
    var contentSize: Long = 0L

    @Expose
    @SerializedName("canLastUse")
    var canLastUse: Boolean = false

    /**
     * True only when contentId equals "CustomTemplate"; assigning this property has no effect on
     * what it returns.
     */
    var isCustomTemplate: Boolean = false
        get() = contentId == "CustomTemplate"

    @Expose
    @SerializedName("subCategory")
    var subCategory: String = ""

    @Expose
    @SerializedName("fileName")
    var fileName: String = ""

    enum class Color(val value: Int) {
        NONE(0),
        WHITE(1),
        DARK(2),
        YELLOW(3);

        companion object {
            /**
             * Throws NoSuchElementException for any value outside 0 to 3.
             */
            fun fromValue(value: Int) = entries.first { it.value == value }
        }
    }

    init {
        color = Color.YELLOW.value
        fileHash = ""
        copyright = null
    }

    /**
     * Reads one JSON object into this item, overwriting only the keys present and skipping unknown
     * keys. Keys such as "fileURL", "thumbnailRes" and "templateRelativePath" are accepted, but
     * their getters ignore the stored value. The "hash" and "canLastUse" keys are skipped.
     */
    fun serialize(jsonReader: JsonReader?) {
        jsonReader?.run {
            beginObject()
            while (hasNext()) {
                when (nextName()) {
                    "orientation" -> orientation = nextInt()
                    "key" -> key = nextString()
                    "name" -> name = nextString()
                    "fileName" -> fileName = nextString()
                    "size" -> size = nextString()
                    "color" -> color = nextInt()
                    "fileHash" -> fileHash = nextString()
                    "fileURL" -> fileURL = nextString()
                    "templateRelativePath" -> templateRelativePath = nextString()
                    "copyright" -> copyright = nextString()
                    "isPlanner" -> isPlanner = nextBoolean()
                    "thumbnailRes" -> thumbnailRes = nextString()
                    "thumbnailName" -> thumbnailName = nextString()
                    "contentId" -> contentId = nextString()
                    "updateTime" -> updateTime = nextLong()
                    "contentSize" -> contentSize = nextLong()
                    "subCategory" -> subCategory = nextString()
                    else -> skipValue()
                }
            }
            endObject()
        }
    }

    /**
     * Planner takes priority over custom: a planner item whose contentId is "CustomTemplate" still
     * resolves to "Planner/".
     */
    var templateRelativePath: String = ""
        get() = if (isPlanner) {
            "Planner/"
        } else if (this.isCustomTemplate) {
            "${StoragePaths.UserCustomPaths.USER_CUSTOM_TEMPLATE_DIR}/"
        } else {
            "Template/"
        }

}
