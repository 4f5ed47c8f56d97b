/*
 * Describes one item taken from a page of a recorded document. It holds the item type, two page
 * rectangles, optional strokes and optional text, on top of the page index, uri and document name
 * kept by DestinationReference. Gson reads and writes the exposed fields, while writeTo emits the
 * same data by hand inside a "source" object. copy builds a new item by passing fresh copies of
 * each field back through the constructor.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.document

import app.drawing2.PageRect
import app.drawing2.Stroke
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonWriter
import geometry.PathJsonCodec
import reference.DestinationReference
import java.io.IOException

class DocumentItem : DestinationReference {
    /**
     * Both frames are wrapped in new PageRect instances and a null text is stored as an empty
     * string, so an item built here always holds non-null text; the paths list is kept as passed.
     */
    constructor(uri: String,
                recordedDocumentName: String,
                recordedPageIndex: Int,
                type: ItemType,
                markerFrame: PageRect?,
                scrapFrame: PageRect?,
                paths: ArrayList<Stroke>?,
                text: String?) : super(recordedPageIndex,uri,recordedDocumentName) {
        this.type = type
        this.markerFrame = PageRect(markerFrame)
        this.scrapFrame = PageRect(scrapFrame)
        this.paths = paths
        val chArr: CharArray
        if (text != null) {
            chArr = text.toCharArray()
        } else {
            chArr = charArrayOf()
        }
        this.text = String(chArr)

    }

    @Expose
    @SerializedName("type")
    var type:ItemType = ItemType.text
        private  set

    @Expose
    @SerializedName("markerFrame")
    var markerFrame: PageRect = PageRect()
        private  set

    @Expose
    @SerializedName("scrapFrame")
    var scrapFrame: PageRect = PageRect()
        private set

    @Expose
    @SerializedName("paths")
    var paths: List<Stroke>? = null
        private set

    @Expose
    @SerializedName("text")
    private var text: String? = null;


    /**
     * The rectangles, strings and path list are new objects, but the list is filled with the same
     * Stroke instances, so the copy and the original share strokes.
     */
    override fun copy(): DocumentItem {
        val mkRect = PageRect(this.markerFrame)
        val scRect = PageRect(this.scrapFrame)
        var txt:String? = null
        this.text?.let {
            txt = String(it.toCharArray())
        }
        val newPaths: ArrayList<Stroke>?
        if (this.paths != null) {
            newPaths = ArrayList()
            for (path in this.paths!!) {
                newPaths.add(path)
            }
        } else {
            newPaths = null
        }

        return DocumentItem(
                String(this.uri.toCharArray()),
                String(this.recordedDocumentName.toCharArray()),
                this.recordedPageIndex,
                this.type,
                mkRect,
                scRect,
                newPaths,
                txt)

    }

    /**
     * Writes a name and then an object, so the writer must already be inside an open JSON object.
     * Keys come out in this fixed order, paths and text are skipped when null, and type is written
     * as its number, e.g. image gives 1.
     */
    @Throws(IOException::class)
    override fun writeTo(writer: JsonWriter?) {
        if (writer == null) {
            return
        }

        writer.name("source").beginObject()
        writer.name("recordedDocumentName").value(this.recordedDocumentName)
        writer.name("markerFrame"); PathJsonCodec.writeRect(writer, this.markerFrame)
        writer.name("recordedPageIndex").value(this.recordedPageIndex.toLong())
        writer.name("type").value(this.type.value.toLong())
        writer.name("uri").value(this.uri)
        writer.name("scrapFrame"); PathJsonCodec.writeRect(writer, this.scrapFrame)
        this.paths?.let {
            writer.name("paths")
            PathJsonCodec.writePaths(writer, it)
        }
        this.text?.let {
            writer.name("text").value(it)
        }
        writer.endObject()
    }

    enum class ItemType(val value: Int) {
        text(0), image(1);

        companion object
    }

}
