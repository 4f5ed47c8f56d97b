/*
 * Pairs a run of text with its TextStyle. copy duplicates both the string and the style, and
 * writeJson emits "text" then a nested "style" object, writing nothing for a null writer.
 */
package app.drawing2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * StyledText is our analogy for the well-known
 * HTML <span> elements (for formatting text).
 */
class StyledText(
    @SerializedName("text")
    @Expose
    val text: String,
    @SerializedName("style")
    @Expose
    val style: TextStyle
) {
    
    fun copy(): StyledText {
        val styleCopy = this.style.copy()
        val text = kotlin.text.String(this.text.toCharArray())
        return StyledText(text, styleCopy)
    }

    @Throws(IOException::class)
    fun writeJson(writer: JsonWriter?) {
        if (writer == null) {
            return
        }
        writer.beginObject()
        writer.name("text")
        writer.value(this.text)
        writer.name("style")
        // The style writes its own object as this key's value.
        this.style.writeJson(writer)
        writer.endObject()
    }
}
