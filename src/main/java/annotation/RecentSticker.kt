/*
 * Records a recently used sticker: its key, the time it was last used and an optional frame. Gson
 * can map it through its annotations, while writeJson streams the same fields by hand.
 */
package annotation

import app.drawing2.PageRect
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonWriter
import java.io.IOException

class RecentSticker {
    @Expose
    @SerializedName("key")
    var key: String
        private set

    @Expose
    @SerializedName("lastUsedTime")
    private var lastUsedTime: Long?

    @Expose
    @SerializedName("frame")
    var frame: PageRect? = null
        private set

    constructor(sticker: String, lastUsedTime: Long) {
        this.key = sticker
        this.lastUsedTime = lastUsedTime
    }

    constructor(sticker: String, lastUsedTime: Long, frame: PageRect?) {
        this.key = sticker
        this.lastUsedTime = lastUsedTime
        this.frame = frame
    }

    /**
     * Does nothing when the writer is null. Otherwise it writes one object with key and
     * lastUsedTime. A frame object holding y, x, width and height as doubles is added only when
     * frame is set.
     */
    @Throws(IOException::class)
    fun writeJson(jsonWriter: JsonWriter?): Unit {
        if (jsonWriter == null)
            return

        jsonWriter.beginObject()
        jsonWriter.name("key")
        jsonWriter.value(key)
        jsonWriter.name("lastUsedTime")
        jsonWriter.value(lastUsedTime)
        frame?.let { frame ->
            jsonWriter.name("frame")
            jsonWriter.beginObject()
            ("y").let {
                jsonWriter.name(it)
                jsonWriter.value(frame.y.toDouble())
            }
            ("x").let {
                jsonWriter.name(it)
                jsonWriter.value(frame.x.toDouble())
            }
            ("width").let {
                jsonWriter.name(it)
                jsonWriter.value(frame.width.toDouble())
            }
            ("height").let {
                jsonWriter.name(it)
                jsonWriter.value(frame.height.toDouble())
            }
            jsonWriter.endObject()
        }
        jsonWriter.endObject()
    }
}
