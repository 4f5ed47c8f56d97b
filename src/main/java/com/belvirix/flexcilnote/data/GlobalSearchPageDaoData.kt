/*
 * Links one page, by its combination key, to a document and page index for global search;
 * blackListCheck is a SaveMode serialized under the JSON name blackListCount.
 */
package com.belvirix.flexcilnote.data

import app.document.core.SaveMode

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GlobalSearchPageDaoData (
	@Expose @SerializedName("combinationKey") val combinationKey: String,
	@Expose @SerializedName("pageKey") val pageKey: String,
	@Expose @SerializedName("documentKey") val documentKey: String,
	@Expose @SerializedName("pageIndex") val pageIndex: Int,
	@Expose @SerializedName("blackListCount") val blackListCheck: SaveMode
) {
	@JvmName("pageIndexNow") fun getPageIndex(): Int = pageIndex
}
