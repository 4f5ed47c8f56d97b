/*
 * Wraps a TemplateCustom for Gson; TemplateCustomAdapter reads and writes it.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TemplateCustomItemListForSerialize(
    data: TemplateCustom
) {
    @SerializedName("data")
    @Expose
    val serializeData = data
}
