package mellalia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName


/**
 * Gson model for a response carrying a single "info" string.
 */
data class GarriVoBrandKeyResponse(

    @Expose
    @SerializedName("info")
    val info: String

)
