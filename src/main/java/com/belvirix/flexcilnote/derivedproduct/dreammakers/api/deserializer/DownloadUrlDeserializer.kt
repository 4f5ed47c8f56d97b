/*
 * Turns a top-level JSON array into a DownloadResponse. Each element is decoded as a
 * DownloadResponse.DownloadUrl with a new plain Gson, and the results are kept in array order.
 */
package com.belvirix.flexcilnote.derivedproduct.dreammakers.api.deserializer

import com.google.gson.Gson
import com.google.gson.JsonElement
import java.lang.reflect.Type
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import app.dmc.DownloadResponse

class DownloadUrlDeserializer : JsonDeserializer<DownloadResponse> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): DownloadResponse {
        val gson = Gson()
        val downloadUrls = mutableListOf<DownloadResponse.DownloadUrl>()
        // A null json gives an empty list. A non-array element makes asJsonArray throw instead.
        val jsonArray = json?.asJsonArray
        jsonArray?.forEach {
            val item = gson.fromJson(it, DownloadResponse.DownloadUrl::class.java)
            downloadUrls.add(item)
        }
        return DownloadResponse(downloadUrls)
    }

}
