/*
 * Cover category model for Gson: the inherited category fields plus the "items" list of covers.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CoverCategory : NotePageConfigureCategory() {
    @Expose
    @SerializedName("items")
    var items: List<CoverItem> = arrayListOf()
}
