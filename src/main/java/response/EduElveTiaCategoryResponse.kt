/*
 * Gson-mapped category tree: a nullable top-level list whose entries nest further entries of the
 * same type.
 */
package response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName


data class EduElveTiaCategoryResponse(
    @Expose @SerializedName("categories") val categories: List<DigitalCategoryInfo>?
) {
    /**
     * subCategories recurses into this type; an empty array ends a branch.
     */
    data class DigitalCategoryInfo(
        @Expose @SerializedName("id") val id: Int,
        @Expose @SerializedName("name") val name: String,
        @Expose @SerializedName("priority") val priority: Int,
        @Expose @SerializedName("subCategories") val subCategories: ArrayList<DigitalCategoryInfo>,
        @Expose @SerializedName("belvirix") val belvirix: Int,
    )
}
