/*
 * Keeps the favourite templates in memory and stores them in the file at
 * StoragePaths.favoriteTemplateListPath. load replaces the in-memory list with the file's content
 * when it can be read. The mutators change the list in place and, when asked, rewrite the whole
 * file through Gson with TemplateFavoriteAdapter registered. Read and write failures are
 * swallowed, so callers cannot tell a failed save from a successful one. Moves match items by key,
 * while the existence check and removal match by file name.
 */
package com.belvirix.flexcilnote.ui.publicdata

import com.google.gson.GsonBuilder

import geometry.FileStorage

import app.drawing.model.StoragePaths

import java.io.File
import java.io.FileReader

object TemplateFavoriteDataController {

    /**
     * Replaced as a whole by load; every other method reads or changes this one instance.
     */
    var templateFavorite = TemplateFavorite()

    private fun getFavoriteTemplateItem(key: String?) : TemplateItem? {
        templateFavorite.list.forEach { item ->
            if (item.key == key) {
                return item
            }
        }
        return null
    }

    /**
     * Returns null when the path is not a regular file or when parsing fails; the reader is closed
     * in either case.
     */
    private fun loadTemplateFavorites(): TemplateFavoriteItemListForSerialize?  {
        var templateFavoriteItemList :TemplateFavoriteItemListForSerialize? = null

        GsonBuilder()
            .registerTypeAdapter(TemplateFavoriteItemListForSerialize::class.java, TemplateFavoriteAdapter())
            .create()
            .apply {
                val filePath = StoragePaths.favoriteTemplateListPath
                val file = File(filePath)
                if (file.isFile && file.exists()) {
                    val reader = FileReader(filePath)
                    try {
                        templateFavoriteItemList = fromJson(reader, TemplateFavoriteItemListForSerialize::class.java)
                    }catch (e: Exception) {
                    } finally {
                        reader.close()
                    }
                }
            }
        return templateFavoriteItemList
    }

    /**
     * Overwrites the file with the entire current list; an exception from creating or writing the
     * file is silently dropped.
     */
    private fun saveTemplateFavorite() {
        val filePath = StoragePaths.favoriteTemplateListPath
        GsonBuilder()
            .registerTypeAdapter(TemplateFavoriteItemListForSerialize::class.java, TemplateFavoriteAdapter())
            .create()
            .apply {
                try {
                    val serializedData = TemplateFavoriteItemListForSerialize(templateFavorite)
                    val writer = FileStorage.helper.createWriter(filePath)
                    try {
                        toJson(serializedData, writer)
                        writer.flush()
                    } finally {
                        writer.close()
                    }
                } catch (e: Exception) { }
            }
    }

    fun load() {
        // If the file is missing or unreadable, the current list is kept unchanged.
        val templateFavoriteSerializeItem = loadTemplateFavorites() ?: return
        templateFavorite = templateFavoriteSerializeItem.serializeData
    }
    
    /**
     * toIndex counts positions in the list before removal and must lie in 0..size. For example, in
     * [A,B,C,D], moving A to 3 removes it, leaving [B,C,D], then inserts at 2 to give [B,C,A,D].
     * Moving D to 1 gives [A,D,B,C]. If the key is not found, the method returns without saving
     * and without calling onFinish.
     */
    fun moveItem(movingItemKey: String, toIndex: Int, save: Boolean, onFinish:() -> Unit) {
        var movingTemplateItem :TemplateItem? = null
        var preIndex = 0
        for ((index, item) in templateFavorite.list.withIndex()) {
            if (item.key == movingItemKey) {
                movingTemplateItem = item
                preIndex = index
                break
            }
        }

        if (movingTemplateItem == null) return

        templateFavorite.list.remove(movingTemplateItem)

        val index = if (toIndex > preIndex) toIndex - 1 else toIndex
        templateFavorite.list.add(index, movingTemplateItem)

        if (save) {
            saveTemplateFavorite()
        }
        onFinish()
    }
    
    /**
     * Matches by fileName, so two items with different keys but the same file name count as one
     * favourite.
     */
    fun isExistFavorite(fileName: String?): Boolean {
        templateFavorite.list.forEach { item ->
            if (item.fileName == fileName) {
                return true
            }
        }
        return false
    }

    /**
     * A new favourite goes to the front of the list, and a duplicate file name is not added again.
     * The file is still rewritten when save is set, whereas a null item does nothing.
     */
    fun addFavoriteList(item: TemplateItem?, save: Boolean) {
        item?.let { templateItem ->
            if (!isExistFavorite(templateItem.fileName)) {
                templateFavorite.list.add(0, templateItem)
            }
            if (save) {
                saveTemplateFavorite()
            }
        }
    }

    /**
     * Only the first item with this file name is removed. The file is rewritten when save is set,
     * even if nothing matched.
     */
    fun removeFavoriteList(fileName: String?, save: Boolean) {
        fileName ?: return

        for (item in templateFavorite.list) {
            if (item.fileName == fileName) {
                // The break right after remove keeps the loop from advancing its iterator over the
                // modified list, which would throw ConcurrentModificationException.
                templateFavorite.list.remove(item)
                break
            }
        }

        if (save) {
            saveTemplateFavorite()
        }
    }
}
