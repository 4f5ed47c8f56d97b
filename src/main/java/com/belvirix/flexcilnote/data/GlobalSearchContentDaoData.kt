/*
 * Holds one searchable text item of a page for the global search store, serialized by Gson under
 * the listed names; three getters expose fields to Java under distinct JVM names.
 */
package com.belvirix.flexcilnote.data

import app.document.core.SearchResultType

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GlobalSearchContentDaoData (
	@Expose @SerializedName("contentType") val contentType: SearchResultType,
	@Expose @SerializedName("content") val content: String,
	@Expose @SerializedName("documentKey") val documentKey: String,
	@Expose @SerializedName("pageKey") val pageKey: String,
	@Expose @SerializedName("combinationKey") val combinationKey: String,
	@Expose @SerializedName("documentType") val documentType: Int,
	@Expose @SerializedName("pageIndex") val pageIndex: Int,
	@Expose @SerializedName("contentIndex") val contentIndex: Int = 0,
	@Expose @SerializedName("uId") val uId: Int = 0
) {
	/**
	 * The JVM name differs so this method does not clash with the property's generated getContent
	 * getter.
	 */
	@JvmName("contentNow") fun getContent(): String = content
	@JvmName("pageKeyNow") fun getPageKey(): String = pageKey
	@JvmName("contentTypeNow") fun getContentType(): SearchResultType = contentType
}
