/*
 * Records which attachment file and page index something refers to, serialized by Gson as "file"
 * and "index". Both setters are private, so the values change only through update or its alias
 * setValue, and copy builds a separate instance.
 */
package app.drawing2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FileLocation(
    fileKey: String,
    index: Int
) {

    @SerializedName("file")
    @Expose
    var file: String = fileKey
        private set

    @SerializedName("index")
    @Expose
    var index: Int = index
        private set

    fun copy(): FileLocation {
        val file = kotlin.text.String(this.file.toCharArray())
        return FileLocation(
            file,
            this.index
        )
    }

    fun update(file: String, index: Int) {
        this.file = kotlin.text.String(file.toCharArray())
        this.index = index
    }

    /** The attachment file name and page index, under the names the search code reads. */
    fun setValue(file: String, index: Int) = update(file, index)

    fun getFileName(): String = file
    fun getPageIndex(): Int = index
}
