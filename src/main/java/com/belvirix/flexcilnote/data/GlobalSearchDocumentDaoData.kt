/*
 * Describes one indexed document for global search; Gson serializes each field by the listed name,
 * with isCompleteSync stored as completeSync.
 */
package com.belvirix.flexcilnote.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GlobalSearchDocumentDaoData(
	@Expose @SerializedName("fileName") val fileName: String,
	@Expose @SerializedName("documentKey") val documentKey: String,
	@Expose @SerializedName("documentType") val documentType: Int,
	@Expose @SerializedName("lastPageIndex") val lastPageIndex: Int,
	@Expose @SerializedName("date") val date: Double,
	@Expose @SerializedName("completeSync") val isCompleteSync: Boolean
) {
	@JvmName("documentKeyNow") fun getDocumentKey(): String = documentKey
	/**
	 * The JVM name isCompleteSyncNow keeps this from clashing with the property's own
	 * isCompleteSync getter.
	 */
	@JvmName("isCompleteSyncNow") fun isCompleteSync(): Boolean = isCompleteSync
}
