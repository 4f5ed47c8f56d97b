/*
 * Gson model wrapping the template categories read from the "categories" JSON key.
 */
package app.premium2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PremiumCategoryTemplate(
    @Expose @SerializedName("categories") val categories: List<PremiumTemplateCategory>,
)
