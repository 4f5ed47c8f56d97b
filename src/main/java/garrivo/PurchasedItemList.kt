/*
 * Wraps the item list so Gson writes it as one object under "purchasedList".
 */
package garrivo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PurchasedItemList(@Expose @SerializedName("purchasedList") private val purchasedList: List<PurchasedItem>)
