/*
 * Keeps the template subcategory list in memory and on disk, and records the day it was last
 * fetched. load reads the JSON file at the subcategory list path through Gson with
 * TemplateSubCategoryAdapter, stores the result in subCategory, sorts its categories by priority
 * and fills subCategoryMap from content ids to category ids. getSubCategory and
 * getSubCategoryTitle answer from that state, so they return null or an empty string until a load
 * succeeds. saveTemplateSubCategory writes the same format back. checkDataNeedRefresh and
 * setDataNeedRefresh compare and store the current day as a yyyy-MM-dd string in
 * SharedPreferences.
 */
package com.belvirix.flexcilnote.ui.publicdata

import android.content.SharedPreferences
import com.google.gson.GsonBuilder
import geometry.FileStorage
import app.drawing.model.StoragePaths
import java.io.File
import java.io.FileReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object TemplateSubCategoryDataController {

    const val LAST_FETCH_DATE = "lastFetchDate"
    const val CATEGORY_DATE_FORMAT = "yyyy-MM-dd"

    var subCategory: TemplateSubCategory? = null
    /**
     * Maps each content id to the id of the category listing it. When several categories list the
     * same id, the category that comes last in priority order wins, because the map is filled
     * after sorting.
     */
    var subCategoryMap = mutableMapOf<String, String>()

    fun getSubCategory(itemId: String?): String? {

        itemId ?: return null

        return if (subCategoryMap.containsKey(itemId)) {
            subCategoryMap[itemId]
        } else {
            null
        }
    }

    /**
     * Returns null when the path is not an existing file, when Gson throws, or when the adapter
     * yields null. The reader is closed on both the success and failure paths.
     */
    private fun loadTemplateSubCategory(): TemplateSubCategoryItemForSerialize? {

        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(TemplateSubCategoryItemForSerialize::class.java, TemplateSubCategoryAdapter())
        val gson = gsonBuilder.create()

        val fullFilePath = StoragePaths.templateSubcategoryListPath

        val theFile = File(fullFilePath)
        if (theFile.isFile && theFile.exists()) {
            val reader = FileReader(fullFilePath)
            try {
                return gson.fromJson(reader, TemplateSubCategoryItemForSerialize::class.java)
            } catch (e: Exception) {
            } finally {
                reader.close()
            }
        }
        return null
    }

    fun checkDataNeedRefresh(pref: SharedPreferences): Boolean {
        // A missing stored date counts as stale. Only the formatted day strings are compared, so
        // any change of calendar day triggers a refresh, including a move backwards after a clock
        // or time zone change.
        val lastDateStr = pref.getString(LAST_FETCH_DATE, null) ?: return true

        val calendar = Calendar.getInstance()

        val dateFormat = SimpleDateFormat(CATEGORY_DATE_FORMAT, Locale.getDefault())
        val currentDateStr = dateFormat.format(calendar.time)

        if (lastDateStr != currentDateStr) {
            return true
        }
        return false
    }

    /**
     * Linear scan of the loaded categories that returns the title of the first match in priority
     * order. It returns an empty string when nothing is loaded or no id matches.
     */
    fun getSubCategoryTitle(subCategoryID: String): String {
        subCategory?.categories?.forEach { child ->
            if (child.id == subCategoryID) {
                return child.title
            }
        }
        return ""
    }

    fun load() {
        val serialize  = loadTemplateSubCategory()
        if (serialize == null) {
            return
        }

        // subCategory holds the same object whose category list is sorted in place below, so it
        // also sees the priority order.
        TemplateSubCategoryDataController.subCategory = serialize.serializeData

        val tempCategory = serialize.serializeData.categories
        tempCategory.sortBy { itemSort ->
            itemSort.priority
        }

        // Entries are rebuilt on every load, so ids from an earlier load do not stay mapped after
        // a reload.
        subCategoryMap.clear()
        serialize.serializeData.categories.forEach { child ->
            child.contents.forEach { item ->
                subCategoryMap[item] = child.id
            }
        }
    }

    /**
     * Writes the wrapper so the file has the shape loadTemplateSubCategory reads back. It does not
     * touch subCategory or subCategoryMap, so load must run again to see the new data.
     */
    fun saveTemplateSubCategory(data: TemplateSubCategory) {
        val fullFilePath = StoragePaths.templateSubcategoryListPath
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(TemplateSubCategoryItemForSerialize::class.java, TemplateSubCategoryAdapter())
        val gson = gsonBuilder.create()
        val serialize = TemplateSubCategoryItemForSerialize(data)
        // Write failures are ignored; the writer is closed either way.
        try {
            val wt = FileStorage.helper.createWriter(fullFilePath)
            try {
                gson.toJson(serialize, wt)
                wt.flush()
            } finally {
                wt.close()
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Stores today's day string, so checkDataNeedRefresh returns false for the rest of that day.
     * apply commits the edit asynchronously.
     */
    fun setDataNeedRefresh(pref: SharedPreferences) {
        val calendar = Calendar.getInstance()

        val dateFormat = SimpleDateFormat(CATEGORY_DATE_FORMAT, Locale.getDefault())
        val currentDateStr = dateFormat.format(calendar.time)

        with(pref.edit()) {
            putString(LAST_FETCH_DATE, currentDateStr)
            apply()
        }
    }
}
