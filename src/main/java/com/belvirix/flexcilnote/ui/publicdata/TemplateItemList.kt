/*
 * Gson model that adds a list of TemplateCategory entries, under "categories", to
 * NotePageConfigureCategoryList.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TemplateItemList : NotePageConfigureCategoryList() {

    @Expose
    @SerializedName("categories")
    var categories = mutableListOf<TemplateCategory>()

}
