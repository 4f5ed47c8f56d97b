package annotation

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Read-only outside the class. Both dates are kept as Double values as passed in, with no unit
 * conversion.
 */
class ContentInfo(
    key: String, copyright: String, contentCode: String,
    contentExpiredDate: Double, contentRefund: Boolean, modifiedDate: Double
) {
    @Expose
    @SerializedName("key")
    var key: String = key
        private set

    @Expose
    @SerializedName("copyright")
    var copyright: String = copyright
        private set

    @Expose
    @SerializedName("contentCode")
    var contentCode: String = contentCode
        private set

    @Expose
    @SerializedName("contentExpiredDate")
    var contentExpiredDate: Double = contentExpiredDate
        private set

    @Expose
    @SerializedName("contentRefund")
    var contentRefund: Boolean = contentRefund
        private set

    @Expose
    @SerializedName("modifiedDate")
    var modifiedDate: Double = modifiedDate
        private set
}
