/*
 * Gson model of a sub-category: an ordered list of content strings, a title, an id and a priority.
 * It can be filled by Gson through the exposed fields or by hand from a JsonReader through
 * serialize.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import java.io.IOException

class SubCategoryItem {
    @Expose
    @SerializedName("contents")
    var contents: MutableList<String> = arrayListOf()

    @Expose
    @SerializedName("title")
    var title: String = ""

    @Expose
    @SerializedName("id")
    var id: String = ""

    @Expose
    @SerializedName("priority")
    var priority: Int = 0

    constructor() {

    }

    /**
     * Copies the given contents one element at a time into this item's own list, so later changes
     * to the caller's list do not reach it.
     */
    constructor(contents: MutableList<String>, title: String, priority: Int, id: String) {
        for (content in contents) {
            this.contents.add(content)
        }
        this.title = title
        this.priority = priority
        this.id = id
    }

    @Throws(IOException::class)
    fun serialize(reader: JsonReader?) {
        // A null reader leaves the item unchanged. Names that are absent keep their current
        // values, and unknown names are skipped.
        reader?.run {
            beginObject()
            while (hasNext()) {
                when (nextName()) {
                    "contents" -> {
                        // A fresh list replaces the previous contents, so a second read does not
                        // append to earlier entries.
                        contents = arrayListOf()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            contents.add(nextString())
                        }
                        endArray()
                    }
                    "title" -> {
                        title = nextString()
                    }
                    "priority" -> {
                        priority = nextInt()
                    }
                    "id" -> {
                        id = nextString()
                    }
                    else -> skipValue()
                }
            }
            endObject()
        }
    }
}
