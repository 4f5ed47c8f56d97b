/*
 * Base Gson model for a page-configuration item. Size and orientation are stored as raw string and
 * int codes, and the nested enums convert between those codes and named values.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.UUID

open class NotePageConfigureItem {
    enum class Size constructor(val value: String) {
        NONE(""),
        STANDARD("standard"),
        A4("a4"),
        A7("a7");

        companion object {
            /** A missing or unknown value is the standard size, the default of every section. */
            fun fromValue(value: String?): Size = entries.firstOrNull { it.value == value } ?: STANDARD
        }
    }

    enum class Orientation constructor(val value: Int) {
        NONE(0),
        LANDSCAPE(1),
        PORTRAIT(2);

        companion object {
            /**
             * Throws NoSuchElementException for any value other than 0, 1 or 2, whereas
             * Size.fromValue falls back to STANDARD.
             */
            fun fromValue(value: Int): Orientation = entries.first { it.value == value }
        }
    }

    @Expose
    @SerializedName("key")
    var key: String = UUID.randomUUID().toString().uppercase()

    @Expose
    @SerializedName("name")
    var name: String? = "UntitledNote"

    /**
     * Holds the enum's code, so the default is "standard"; decode it with Size.fromValue.
     */
    @Expose
    @SerializedName("size")
    var size: String = Size.STANDARD.value

    @Expose
    @SerializedName("orientation")
    var orientation: Int = Orientation.PORTRAIT.value
}
