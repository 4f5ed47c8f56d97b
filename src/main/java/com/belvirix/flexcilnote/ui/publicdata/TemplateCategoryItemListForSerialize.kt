/*
 * Holds a list of template categories under the JSON name "files" for Gson serialization.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TemplateCategoryItemListForSerialize(
    data: MutableList<TemplateCategory>
) {
    @SerializedName("files")
    @Expose
    val serializeData = data
}
