/*
 * Decodes a top-level JSON array into a MyCourseListResponse, one MyCourseListResponse.Category
 * per element, in array order. The elements go through a new plain Gson, so any adapters
 * registered on the calling Gson are not applied to them.
 */
package com.belvirix.flexcilnote.derivedproduct.dreammakers.api.deserializer

import com.google.gson.Gson
import com.google.gson.JsonElement
import java.lang.reflect.Type
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import app.dmc.MyCourseListResponse

class MyCourseListDeserializer : JsonDeserializer<MyCourseListResponse> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): MyCourseListResponse {
        val gson = Gson()
        val categoryList = mutableListOf<MyCourseListResponse.Category>()
        // With null input the response holds an empty category list.
        val jsonArray = json?.asJsonArray
        jsonArray?.forEach {
            val category = gson.fromJson(it, MyCourseListResponse.Category::class.java)
            categoryList.add(category)
        }
        return MyCourseListResponse(categoryList)
    }

}
