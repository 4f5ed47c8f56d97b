package drawing

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Locale
import java.util.UUID

public open class Drawable2 : CachedFileEntry() {
    @Expose
    @SerializedName("additional")
    private var additional: String? = null

    @Expose
    @SerializedName("key")
    @get:JvmName("keyValue")
    @set:JvmName("keyValue")
    public var key: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)

    // Callers use both the property and the accessor form.
    public fun getKey(): String = key

    public fun setKey(value: String) {
        key = value
    }

    /**
     * The key the side lists find an added outline or bookmark by (the editor's selection menu
     * selects it after adding); an outline is found by its own key.
     */
    public open fun key(): String = key
    public open val self: drawing.Drawable2
        get() = this
    @Expose
    @SerializedName("version")
    public var version: String? = "0.0.5"

    final override fun equals(other: Any?): Boolean {
        return key == (other as? drawing.Drawable2)?.key
    }

    final override fun hashCode(): Int {
        return key.hashCode()
    }

    public fun resetKey() {
        key = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    }
}
