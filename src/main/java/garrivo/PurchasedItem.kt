package garrivo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PurchasedItem(
    @Expose @SerializedName("productId") val productId: String,
    @Expose @SerializedName("copyrightKey") var copyrightKey: String,
) {
    /**
     * PurchasedItemStorage encrypts the key on this copy, so the item held in memory keeps its
     * plain key.
     */
    fun copy(): PurchasedItem = PurchasedItem(productId, copyrightKey)
}
