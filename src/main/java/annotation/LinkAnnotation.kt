/*
 * Holds a hyperlink box, its action type and an optional target, and its companion LinkStore reads
 * and writes all links of one page as a JSON array in a file named from the page key plus the
 * hyperlinks extension. The copy constructor turns a width-relative box into absolute page
 * coordinates. Saving writes only Expose fields, and loading uses a default Gson with the same
 * field names.
 */
package annotation

import android.util.SizeF
import app.drawing.model.ActionType
import app.drawing.model.AnnotationType
import app.drawing2.PageRect
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.FileStorage
import java.io.File
import java.io.FileReader
import java.io.Reader

/**
 * Hyperlink annotation holding a page-relative box.
 *
 * @param frame Page-relative hyperlink rectangle.
 * @param actionType Action type for the hyperlink target.
 * @param link Link target, may be null.
 */
class LinkAnnotation : TypedAnnotation {
    @Expose
    @SerializedName("actionType")
    @get:JvmName("actionTypeValue")
    var actionType: Int = ActionType.goto_.value

    @Expose
    @SerializedName("frame")
    private var frame: PageRect

    @Expose
    @SerializedName("link")
    @get:JvmName("linkValue")
    @set:JvmName("linkValue")
    var link: String?

    constructor(
        frame: PageRect,
        actionType: ActionType,
        link: String?
    ) : super(AnnotationType.hyperlink) {
        this.frame = frame
        this.actionType = actionType.value
        this.link = link
    }

    /**
     * All four frame values, including y and height, are multiplied by size.width. Example: width
     * 500 and box (0.1,0.2,0.4,0.05) gives (50,100,200,25). The key and link are copied into new
     * strings.
     */
    constructor(rawObject: LinkAnnotation, size: SizeF) : super(AnnotationType.hyperlink) {
        val key = rawObject.getKey()
        setKey(String(key.toCharArray()))

        val oldFrame = rawObject.getFrame()
        val newPageWidth = size.width
        val newFrameLeft = oldFrame.x * newPageWidth
        val newFrameTop = oldFrame.y * newPageWidth
        val newFrameWidth = oldFrame.width * newPageWidth
        val newFrameHeight = oldFrame.height * newPageWidth
        frame = PageRect(
            x = newFrameLeft, y = newFrameTop, width = newFrameWidth, height = newFrameHeight
        )
        actionType = rawObject.getActionType()
        link = rawObject.getLink()?.let { String(it.toCharArray()) }
    }

    fun getActionType(): Int {
        return actionType
    }

    fun getFrame(): PageRect {
        return frame
    }

    fun getLink(): String? {
        return link
    }

    fun setLink(link: String?) {
        this.link = link
    }

    object LinkStore {

        fun loadLinks(objectsDir: String, pageKey: String): ArrayList<LinkAnnotation> {
            val filePath = String.format(
                "%s/%s", objectsDir, String.format("%s.%s", pageKey, "hyperlinks")
            )
            val file = File(filePath)
            // A path that is not a regular file gives an empty list without opening a reader.
            if (!file.isFile() || !file.exists()) return ArrayList<LinkAnnotation>()
            val gson = Gson()
            // The reader opens before the try, so the finally block closes it whether parsing
            // succeeds or throws.
            val reader: Reader = FileReader(filePath)
            var result = ArrayList<LinkAnnotation>()
            try {
                result =
                    gson.fromJson(reader, Array<LinkAnnotation>::class.java).toCollection(ArrayList())
            } catch (ex: Exception) {
                // unreadable content yields an empty list
            } finally {
                reader.close()
            }
            return result
        }

        fun saveLinks(
            objectsDir: String, documentKey: String, pageKey: String, saveList: ArrayList<LinkAnnotation>
        ) {
            val initDir = File(objectsDir)
            if (!initDir.exists()) {
                initDir.mkdirs()
            }
            // Only Expose fields are written, under their SerializedName keys, which is what
            // loadLinks reads back.
            val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
            // Uses the same file name as loadLinks, but the path is joined by FileStorage.helper
            // instead of by String.format.
            val prinToPath = String.format("%s.%s", pageKey, "hyperlinks")
            var fw = FileStorage.helper.createWriter(FileStorage.helper.joinPath(objectsDir, prinToPath)
            )
            // Write errors are passed to the caller and the writer is closed either way.
            try {
                gson.toJson(saveList, fw)
                fw.flush()
            } finally {
                fw.close()
            }
        }
    }
}
