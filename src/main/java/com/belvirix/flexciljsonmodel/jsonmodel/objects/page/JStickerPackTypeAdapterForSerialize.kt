package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import annotation.RecentSticker
import annotation.StickerPackage
import app.drawing2.PageRect
import geometry.PathJsonCodec
import java.util.ArrayList
import java.util.Base64

class JStickerPackTypeAdapterForSerialize : TypeAdapter<StickerPackage>() {
    override fun write(out: JsonWriter?, value: StickerPackage?) {
        if (out == null || value == null) {
            return
        }

        out.beginObject()

        out.name("key").also { out.value(value.key) }
        out.name("title").also { out.value(value.title) }
        out.name("contentCode").also { out.value(value.contentCode) }

        value.copyright?.let { out.name("copyright").also { out.value(value.copyright) } }
        // The password bytes are Base64-encoded so that arbitrary binary data fits in a JSON
        // string; read decodes them back to the same bytes.
        value.password?.let {
            out.name("password").also {
                out.value(
                    Base64.getEncoder().encodeToString(value.password)
                )
            }
        }

        out.name("stickers").also { out.beginArray() }
        value.stickers.forEach { sticker -> sticker.writeJson(out) }
        out.endArray()

        out.endObject()
    }

    override fun read(`in`: JsonReader?): StickerPackage? {
        if (`in` == null) return null

        val recents = ArrayList<RecentSticker>()

        `in`.beginObject()

        var key = ""
        var title = ""

        var contentCode = ""
        var copyright = ""
        var password : ByteArray? = null

        while (`in`.hasNext()) {
            when (`in`.nextName()) {
                "key" -> key = `in`.nextString()
                "title" -> title = `in`.nextString()

                "contentCode" -> contentCode = `in`.nextString()
                "copyright" -> copyright = `in`.nextString()
                "password" -> password = Base64.getDecoder().decode(`in`.nextString())

                "stickers" -> {
                    `in`.beginArray()
                    while (`in`.hasNext()) {
                        `in`.beginObject()

                        // Each sticker gets a fresh frame that readRect fills in place; a sticker
                        // without a frame keeps a default PageRect.
                        var frame: PageRect = PageRect()
                        var stickerKey: String = ""
                        // lastUsedTime is read through nextString, which Gson's reader also
                        // accepts for a numeric token, and is then parsed with toLong; text that
                        // is not a whole number throws NumberFormatException.
                        var stickerTime: Long = 0L

                        while (`in`.hasNext()) {
                            when (`in`.nextName()) {
                                "frame" -> PathJsonCodec.readRect(`in`, frame)
                                "key" -> stickerKey = `in`.nextString()
                                "lastUsedTime" -> stickerTime = `in`.nextString().toLong()
                                else -> `in`.skipValue()
                            }
                        }

                        `in`.endObject()

                        // Every element becomes an entry, even one without a key, which is kept as
                        // an empty string.
                        recents.add(
                            RecentSticker(
                                sticker = stickerKey,
                                lastUsedTime = stickerTime,
                                frame = frame
                            )
                        )
                    }
                    `in`.endArray()
                }

                else -> `in`.skipValue()
            }
        }

        `in`.endObject()

        return StickerPackage(
            key = key,
            title = title,
            contentCode = contentCode,
            copyright = copyright,
            password = password,
            stickers = recents
        )
    }
}
