package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import annotation.ContentInfo

class JStickerPackMetaTypeAdapterForSerialize : TypeAdapter<ContentInfo>() {
    override fun write(out: JsonWriter?, value: ContentInfo?) {
        if (out == null || value == null) {
            return
        }

        out.beginObject()

        out.name("key").also { out.value(value.key) }
        value.copyright?.let { out.name("copyright").also { out.value(value.copyright) } }
        out.name("contentCode").also { out.value(value.contentCode) }
        out.name("contentExpiredDate").also { out.value(value.contentExpiredDate) }
        out.name("contentRefund").also { out.value(value.contentRefund) }

        out.name("modifiedDate").also { out.value(value.modifiedDate) }

        out.endObject()
    }

    override fun read(`in`: JsonReader?): ContentInfo? {
        if (`in` == null) return null
        `in`.beginObject()

        // These are the defaults for absent keys: empty strings, 0.0 for both dates and false for
        // the refund flag.
        var key = ""
        var copyright = ""

        var contentCode = ""
        // Both dates are carried as plain JSON numbers and read as doubles; no unit or conversion
        // is applied here.
        var contentExpiredDate = 0.0
        var contentRefund = false

        var modifiedDate = 0.0

        while (`in`.hasNext()) {
            when (`in`.nextName()) {
                "key" -> key = `in`.nextString()
                "copyright" -> copyright = `in`.nextString()

                "contentCode" -> contentCode = `in`.nextString()
                "contentExpiredDate" -> contentExpiredDate = `in`.nextDouble()
                "contentRefund" -> contentRefund = `in`.nextBoolean()

                "modifiedDate" -> modifiedDate = `in`.nextDouble()
            }
        }

        `in`.endObject()

        // The object is built only after its closing brace is consumed, so every field comes from
        // this one object.
        return ContentInfo(
            key = key,
            copyright = copyright,
            contentCode = contentCode,
            contentExpiredDate = contentExpiredDate,
            contentRefund = contentRefund,
            modifiedDate = modifiedDate
        )
    }
}
