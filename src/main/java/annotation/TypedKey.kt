/*
 * Pairs an integer type with a string key for Gson. It also carries a pending flag that is never
 * serialized.
 */
package annotation

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TypedKey(type: Int, key: String) {
    /**
     * JvmName renames the generated getters to typeValue and keyValue. This frees the JVM names
     * getType and getKey for the explicit functions below.
     */
    @Expose
    @SerializedName("type")
    @get:JvmName("typeValue")
    val type: Int = type

    @Expose
    @SerializedName("key")
    @get:JvmName("keyValue")
    val key: String = key

    // Callers use both the property and the accessor form.
    fun getType(): Int = type

    fun getKey(): String = key

    /**
     * Both flags are false, so Gson neither writes nor reads this field.
     */
    @Expose(deserialize = false, serialize = false)
    var pending: Boolean = false
}
