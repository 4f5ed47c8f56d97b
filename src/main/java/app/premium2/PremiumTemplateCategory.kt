/*
 * Gson model for one template category read from JSON.
 */
package app.premium2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Each JSON key matches its property name exactly.
 */
data class PremiumTemplateCategory(
    @Expose @SerializedName("contents") val contents: List<String>,
    @Expose @SerializedName("title") val title: String,
    @Expose @SerializedName("priority") val priority: Int,
    @Expose @SerializedName("id") val id: String,
)
