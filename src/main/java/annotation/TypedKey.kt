package annotation

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TypedKey(type: Int, key: String) {
    @Expose
    @SerializedName("type")
    val type: Int = type

    @Expose
    @SerializedName("key")
    val key: String = key

    /**
     * Not saved. It is always false after loading.
     */
    @Expose(deserialize = false, serialize = false)
    var pending: Boolean = false
}
