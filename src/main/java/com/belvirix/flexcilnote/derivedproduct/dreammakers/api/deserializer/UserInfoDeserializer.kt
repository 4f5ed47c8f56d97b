/*
 * Builds a UserInfoResponse from a JSON object in three parts. Four string fields are read
 * directly, recent items are collected from the values of the recent_list object, and
 * class_progress is decoded as a whole with a plain Gson. The provided deserialization context is
 * not used, so nested types see no custom adapters.
 */
package com.belvirix.flexcilnote.derivedproduct.dreammakers.api.deserializer

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import java.lang.reflect.Type
import com.google.gson.JsonObject
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import app.dmc.UserInfoResponse

class UserInfoDeserializer : JsonDeserializer<UserInfoResponse> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): UserInfoResponse {
        val gson = Gson()
        val recentItemList = mutableListOf<UserInfoResponse.RecentList.RecentItem>()

        val jsonObj = json?.asJsonObject

        // An absent key gives an empty string rather than null, and the same holds for the three
        // fields below.
        val userLogin: String = jsonObj?.get("user_login")?.asString?:""
        val userEmail: String = jsonObj?.get("user_email")?.asString?:""

        val displayName: String = jsonObj?.get("display_name")?.asString?:""
        val userAvatar: String = jsonObj?.get("user_avatar")?.asString?:""

        val jsonElm = jsonObj?.get("recent_list")
        val classProgressEl = jsonObj?.get("class_progress")
        val isArray = jsonElm is JsonArray
        val isObject = jsonElm is JsonObject
        // recent_list is read only when it is a JSON object. Its keys are ignored, and each value
        // becomes one RecentItem in entry order. An array or an absent value leaves the list
        // empty.
        if (!isArray && isObject) {
            jsonElm?.asJsonObject?.entrySet()?.forEach {
                val item = gson.fromJson(it.value, UserInfoResponse.RecentList.RecentItem::class.java)
                recentItemList.add(item)
            }
        }
        // An absent class_progress passes null to fromJson, which returns null. The response then
        // carries a null classProgress.
        val classProgress = gson.fromJson(classProgressEl, UserInfoResponse.ClassProgress::class.java)
        val recentList = UserInfoResponse.RecentList(recentItemList)

        return UserInfoResponse(userLogin, userEmail, displayName, userAvatar, recentList, classProgress)
    }

}
