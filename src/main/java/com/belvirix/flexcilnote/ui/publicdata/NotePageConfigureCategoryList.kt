/*
 * Base for category-list models; holds the serialized "version" string, which defaults to "0.0.1".
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class NotePageConfigureCategoryList {
    @Expose
    @SerializedName("version")
    var version = "0.0.1"
}
