package mellalia

import gk.Expose
import gk.SerializedName

/**
 * Holds the single "info" field of the response body.
 */
data class GarriVoBrandKeyResponse(

    @Expose
    @SerializedName("info")
    val info: String

)
