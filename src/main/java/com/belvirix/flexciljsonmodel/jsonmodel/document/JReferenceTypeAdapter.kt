/*
 * Converts ReferenceLink values to and from a JSON object with a "key" string, a "source" object
 * and a "destination" object. Writing emits the key itself, then calls writeTo on the destination
 * and the source while the object is still open, so whatever they emit lands inside it. Reading
 * parses both nested objects by name into a DocumentItem and a DestinationReference, and skips
 * unknown members at every level. Reading returns null unless all three members appear.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.document

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import app.drawing2.PageRect
import app.drawing2.Stroke
import geometry.PathJsonCodec
import reference.DestinationReference

class JReferenceTypeAdapter: TypeAdapter<Any>() {
    override fun write(out: JsonWriter?, t: Any?) {
        // A non-null value of any other type throws ClassCastException; null writes nothing.
        val reference = t as ReferenceLink?
        out ?: return
        (reference ?: return).run {
            out.beginObject()

            out.name("key")
            out.value(key)

            // The destination is written before the source, and reading does not depend on this
            // order because it matches members by name.
            destination.writeTo(out)
            source.writeTo(out)

            out.endObject()
        }
    }

    override fun read(`in`: JsonReader?): Any? {
        `in` ?: return null
        // Each of these stays null until its member is read. If a member repeats, the later value
        // replaces the earlier one.
        var referenceKey: String? = null
        var referenceSource: DocumentItem? = null
        var referenceDestination: DestinationReference? = null

        `in`.beginObject()
        while(`in`.hasNext()) {
            when(`in`.nextName()) {
                "key" -> {
                    referenceKey = `in`.nextString()
                }
                "source" -> {
                    `in`.beginObject()

                    // Both frames start as default PageRect instances and are passed to
                    // DocumentItem unchanged when their member is missing.
                    val rect = PageRect()
                    val markerRect = PageRect()
                    // The find can only return image, so image is the type when "type" is absent.
                    var type: DocumentItem.ItemType =
                        DocumentItem.ItemType.values().find { it == DocumentItem.ItemType.image }
                            ?: DocumentItem.ItemType.image
                    // The defaults for missing members are page 0, an empty uri and name, and null
                    // for both paths and text.
                    var recordedPageIndex = 0
                    var recordedDocumentUri = ""
                    var recordedDocumentName = ""
                    var paths: ArrayList<Stroke>? = null
                    var text: String? = null

                    while (`in`.hasNext()) {
                        when (`in`.nextName()) {
                            "uri" -> recordedDocumentUri = `in`.nextString()
                            "recordedPageIndex" -> recordedPageIndex = `in`.nextInt()
                            "recordedDocumentName" -> recordedDocumentName = `in`.nextString()
                            "type" -> {
                                // an unknown value keeps the current type
                                val typeValue = `in`.nextInt()
                                // Entries are matched on their value field, not on their ordinal.
                                DocumentItem.ItemType.values()
                                    .find { it.value == typeValue }
                                    ?.let { type = it }
                            }
                            "markerFrame" -> {
                                PathJsonCodec.readRect(reader = `in`, rect = markerRect)
                            }
                            "scrapFrame" -> {
                                PathJsonCodec.readRect(reader = `in`, rect = rect)
                            }
                            "text" -> {
                                text = `in`.nextString()
                            }
                            "paths" -> {
                                `in`.beginArray()
                                // A missing "paths" leaves null, while an empty array gives an
                                // empty list, so callers see two different results.
                                paths = ArrayList<Stroke>()
                                while(`in`.hasNext()) {
                                    val p = PathJsonCodec.readPath(reader = `in`)
                                    // Strokes for which readPath returns null are dropped, so the
                                    // list can be shorter than the JSON array.
                                    if (p != null) {
                                        paths.add(p)
                                    }
                                }
                                `in`.endArray()
                            }
                            else -> `in`.skipValue()
                        }
                    }
                    // The item is built from whatever members were seen, so even an empty source
                    // object counts as present for the null check at the end.
                    referenceSource = DocumentItem(
                        uri = recordedDocumentUri,
                        recordedDocumentName = recordedDocumentName,
                        recordedPageIndex = recordedPageIndex,
                        type = type,
                        scrapFrame = rect,
                        markerFrame = markerRect,
                        paths = paths,
                        text = text,
                    )

                    `in`.endObject()
                }
                "destination" -> {
                    `in`.beginObject()

                    // The destination uses the same "uri", "recordedDocumentName" and
                    // "recordedPageIndex" names as the source. Missing ones default to empty
                    // strings and page 0.
                    var uri = ""
                    var fileName = ""
                    var pageIndex = 0
                    while(`in`.hasNext()) {
                        when(`in`.nextName()) {
                            "uri" -> {
                                uri = `in`.nextString()
                            }
                            "recordedDocumentName" -> {
                                fileName = `in`.nextString()
                            }
                            "recordedPageIndex" -> {
                                pageIndex = `in`.nextInt()
                            }
                            else -> {
                                `in`.skipValue()
                            }
                        }
                    }
                    referenceDestination = DestinationReference(
                        pageIndex = pageIndex, uri = uri, recordedName = fileName
                    )

                    `in`.endObject()
                }
                else -> `in`.skipValue()
            }
        }
        `in`.endObject()

        // The key is set on the built ReferenceLink rather than passed to its constructor.
        return if (referenceKey == null || referenceSource == null || referenceDestination == null) null else ReferenceLink(
            source = referenceSource,
            destination = referenceDestination
        ).also { it.key = referenceKey }
    }
}
