/*
 * Request body serialized by Gson, each field exposed under its own JSON name; only timeStamp can
 * be reassigned after construction.
 */
package app.braroLia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class EduDDayPostRequest(
    @SerializedName("name")
    @Expose
    val name: String,
    @SerializedName("message")
    @Expose
    val message: String,
    @SerializedName("showMessage")
    @Expose
    val showMessage: Boolean,
    @SerializedName(value = "timeStamp")
    @Expose
    var timeStamp: Long
)
