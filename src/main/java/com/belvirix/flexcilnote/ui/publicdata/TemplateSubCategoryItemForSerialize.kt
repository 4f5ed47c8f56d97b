/*
 * Wraps a TemplateSubCategory so Gson handles it under a single exposed field named data.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TemplateSubCategoryItemForSerialize(data : TemplateSubCategory) {
    @Expose
    @SerializedName("data")
    val serializeData : TemplateSubCategory = data
}
