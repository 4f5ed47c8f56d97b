package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CoverItem : NotePageConfigureItem() {
    class ScaleFile(
        @Expose
        @SerializedName("scale") var scale: String,
        @Expose
        @SerializedName("fileName") var fileName: String? = null,
    )

    /**
     * Slots are fixed by position: index 0 is 1x, 1 is 2x, 2 is 3x. The getters below index into
     * this array, so it must keep at least three entries.
     */
    var files = arrayOf(ScaleFile("1x"), ScaleFile("2x"), ScaleFile("3x"))

    val file1X: ScaleFile
        get() = files[0]
    val file2X: ScaleFile
        get() = files[1]
    val file3X: ScaleFile
        get() = files[2]
    /**
     * Reuses the 1x slot, so this is never null while files is non-empty.
     */
    val fitFile: ScaleFile?
        get() = files[0]

    /**
     * Empty string when the 1x slot has no file name; otherwise the lowercased name without its
     * ".png" suffix, as a drawable resource name.
     */
    @get:JvmName("thumbnailResName")
    val thumbnailRes: String
        get() {
            return if (fitFile != null &&
                fitFile?.fileName != null
            ) {
                fitFile?.fileName?.lowercase()!!.removeSuffix(".png")
            } else {
                ""
            }
        }

    /**
     * False only for the entry whose key equals CoverDataController.NOCOVER_KEY.
     */
    val useCover: Boolean
        get() {
            return !this.key.equals(CoverDataController.NOCOVER_KEY)
        }

    /** Callers' form of [thumbnailRes]. */
    fun getThumbnailRes(): String = thumbnailRes
}
