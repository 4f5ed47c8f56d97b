/*
 * Gson-mapped domain entry; name, domain and expireTime have non-null types while type and locale
 * may be null.
 */
package response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName


data class BelvirixSupportedDomain(
    @Expose @SerializedName("name") val name: String,
    @Expose @SerializedName("expireTime") val expireTime: Long,
    @Expose @SerializedName("domain") val domain: String,
    @Expose @SerializedName("type") val type: String?,
    @Expose @SerializedName("locale") val locale: String?
)
