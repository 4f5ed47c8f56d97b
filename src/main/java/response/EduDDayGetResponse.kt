/*
 * Gson-mapped reply with optional name and message; timeStamp alone is var, so callers may
 * overwrite it after parsing.
 */
package response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName


data class EduDDayGetResponse(
    @Expose @SerializedName("name") val name: String?,
    @Expose @SerializedName("message") val message: String?,
    @Expose @SerializedName("showMessage") val showMessage: Boolean,
    @Expose @SerializedName("timeStamp") var timeStamp: Long
)
