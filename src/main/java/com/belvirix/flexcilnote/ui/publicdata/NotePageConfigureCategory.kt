/*
 * Base Gson model for a page-configuration category, holding its standard flag, key and display
 * name.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.UUID

open class NotePageConfigureCategory {
    @Expose
    @SerializedName("isStandard")
    var isStandard: Boolean = false

    /**
     * Each new instance starts with a fresh random UUID in uppercase.
     */
    @Expose
    @SerializedName("key")
    var key: String = UUID.randomUUID().toString().uppercase()

    @Expose
    @SerializedName("name")
    var name: String = "UntitledNote"

    fun legacyStandardChange(is_standard: Boolean) {
        isStandard = is_standard
    }
}
