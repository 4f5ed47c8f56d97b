/*
 * Top-level cover list for Gson: the inherited version string plus the "categories" array of cover
 * categories.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CoverItemList : NotePageConfigureCategoryList() {
    @Expose
    @SerializedName("categories")
    var categories = arrayOf<CoverCategory>()
}
