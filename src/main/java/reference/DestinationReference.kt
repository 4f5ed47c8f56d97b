package reference

import app.drawing.model.StoragePaths
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * The target end of a cross-document reference: a page of a document, named by its belvirix uri
 * (belvirixRS://belvirix/<document key>/<page key>/...) plus the name and page index recorded when
 * the reference was made, for display when the document is gone.
 */
open class DestinationReference(pageIndex: Int, uri: String, recordedName: String) {
    @Expose
    @SerializedName("recordedPageIndex")
    var recordedPageIndex: Int = pageIndex

    @Expose
    @SerializedName("uri")
    var uri: String = uri

    @Expose
    @SerializedName("recordedDocumentName")
    var recordedDocumentName: String = recordedName

    open fun copy(): DestinationReference =
        DestinationReference(recordedPageIndex, String(uri.toCharArray()), String(recordedDocumentName.toCharArray()))

    /** The document key is the first path component of the uri; empty when the uri has none. */
    fun getDocumentKey(): String = StoragePaths.parseBelvirixUri(uri).second.firstOrNull() ?: ""

    // The reference's document, page key and page as the editor reads them.
    val documentKey: String
        @JvmName("documentKeyOf") get() = getDocumentKey()

    /** The page key is the uri's second path component; null when the uri names no page. */
    val pageKey: String?
        get() = StoragePaths.parseBelvirixUri(uri).second.getOrNull(1)

    val pageIndex: Int
        get() = recordedPageIndex

    fun pageIndex(): Int = recordedPageIndex

    fun setDocumentName(name: String) {
        recordedDocumentName = name
    }

    /** Writes the "destination" member of the enclosing reference object. */
    @Throws(IOException::class)
    open fun writeTo(writer: JsonWriter?) {
        if (writer == null) {
            return
        }
        writer.name("destination").beginObject()
        writer.name("recordedDocumentName").value(recordedDocumentName)
        writer.name("recordedPageIndex").value(recordedPageIndex.toLong())
        writer.name("uri").value(uri)
        writer.endObject()
    }
}
