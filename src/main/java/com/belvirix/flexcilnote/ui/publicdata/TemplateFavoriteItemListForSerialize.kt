/*
 * Wraps a TemplateFavorite as the single type that TemplateFavoriteAdapter reads and writes.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TemplateFavoriteItemListForSerialize(data: TemplateFavorite) {

    @SerializedName("data")
    @Expose
    val serializeData = data
}
