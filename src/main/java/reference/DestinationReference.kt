package reference

import app.drawing.model.StoragePaths
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonWriter
import java.io.IOException

// StoragePaths hands back android.util.Pair, which Kotlin cannot destructure by itself.
private operator fun <A, B> android.util.Pair<A, B>.component1(): A = first
private operator fun <A, B> android.util.Pair<A, B>.component2(): B = second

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
        @JvmName("pageKeyOf") get() = StoragePaths.parseBelvirixUri(uri).second.getOrNull(1)

    fun getPageKey(): String? = pageKey

    /** The annotation the reference points at on its page (the uri's third component). */
    fun getAnnotationKey(): String? = targetKey

    fun setPage(documentKey: String, pageKey: String) = setLocation(documentKey, pageKey)

    fun setAnnotation(documentKey: String, pageKey: String, annotationKey: String) =
        setTargetKey(documentKey, pageKey, annotationKey)

    val pageIndex: Int
        get() = recordedPageIndex

    fun pageIndex(): Int = recordedPageIndex

    /** The document's name as recorded with the link (shown in the annotation list). */
    val name: String get() = recordedDocumentName

    fun setDocumentName(name: String) {
        recordedDocumentName = name
    }

    /** The reference's page as a path: its uri, read back with StoragePaths.pageKeyFromPath. */
    val pagePath: String get() = uri

    /** The document (file) at this end of the reference. */
    val file: String? get() = getDocumentKey().ifEmpty { null }

    fun setPageIndex(index: Int) {
        recordedPageIndex = index
    }

    /** The page key the reference sits on (the uri's second component), under the copy code's name. */
    val key: String?
        @JvmName("keyOf") get() = pageKey

    fun getKey(): String? = pageKey

    /** The object on the page the reference points at: the uri's third component, if any. */
    val targetKey: String?
        get() = StoragePaths.parseBelvirixUri(uri).second.getOrNull(2)

    /** Moves the reference to another document and page, keeping the rest of the uri. */
    fun setLocation(documentKey: String, pageKey: String) {
        val (fixed, parts) = StoragePaths.parseBelvirixUri(uri)
        uri = StoragePaths.belvirixUri(listOf(documentKey, pageKey) + parts.drop(2), fixed)
    }

    /** Points the reference at object [targetKey] on the given document page. */
    fun setTargetKey(documentKey: String, pageKey: String, targetKey: String) {
        val (fixed, parts) = StoragePaths.parseBelvirixUri(uri)
        uri = StoragePaths.belvirixUri(listOf(documentKey, pageKey, targetKey) + parts.drop(3), fixed)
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

    @JvmName("pageIndexNow")
    fun getPageIndex(): Int = recordedPageIndex
}
