/*
 * Keeps the user's custom page templates in one shared in-memory TemplateCustom and persists it as
 * JSON at the custom template list path, using TemplateCustomAdapter in both directions. load
 * replaces the list with the file's contents and refreshes each hash from the stored PDF.
 * addCustomTemplate, deleteItems, moveItems and renameItem change the list and then rewrite the
 * whole file through saveTemplateCustom. An added template stores its PDF and JPEG thumbnail under
 * one generated token, which also becomes the item key. Most file and parse failures are
 * swallowed.
 */
package com.belvirix.flexcilnote.ui.publicdata

import android.content.Context
import app.control.DrawingResources
import app.control.FileUtils.copyFile
import app.document.core.DocumentManager
import app.drawing.model.StoragePaths
import app.drawing.model.StoragePaths.UserCustomPaths
import com.google.gson.GsonBuilder
import geometry.FileStorage
import geometry.FileUtils
import java.io.File
import java.io.FileReader

object TemplateCustomDataController {
    /**
     * Stored as the contentId of every template added here.
     */
    const val CUSTOM_TEMPLATE_CATEGORY = "CustomTemplate"

    /**
     * Starts empty and is replaced as a whole by load.
     */
    var templateCustom = TemplateCustom()

    private fun deleteCustomTemplateFile(context: Context, item: TemplateItem) {
        val pdfFileName = item.fileName
        // Thumbnails are named after the PDF with .jpg in place of .pdf, matching the token.pdf
        // and token.jpg pair written by addCustomTemplate.
        val thumbnailFileName = item.fileName.replace(".pdf", ".jpg")
        try {
            // Any exception is ignored, so a failure while locating the PDF also skips the
            // thumbnail delete.
            val pdfFile = DrawingResources.copyAssetToCache(context, UserCustomPaths.USER_CUSTOM_TEMPLATE_DIR + "/$pdfFileName", pdfFileName)
            if (pdfFile.exists()) {
                pdfFile.delete()
            }
            val thumbnailFile = DrawingResources.findCachedAssetFile(UserCustomPaths.USER_CUSTOM_THUMBNAIL_DIR + "/$thumbnailFileName", thumbnailFileName)
            if (thumbnailFile?.exists() == true) {
                thumbnailFile.delete()
            }
        } catch (e: Exception) {
        }
    }

    private fun getSimilarNames(name: String): MutableList<String> {
        val allTemplate = templateCustom.list
        // Characters replaced so the name can be used inside a regex pattern
        val invalidString = "[+]{}`/?"
        var newName = name
        invalidString.forEach {
            newName = newName.replace(it, '_')
        }

        // If the pattern still fails to build, parentheses are blanked as well and the build is
        // retried. A second failure returns no similar names, and getUniqueName then keeps the
        // name unchanged.
        val pattern = try {
            "$newName \\(\\d*\\)".toRegex()
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                newName = newName.replace('(', '_').replace(')', '_')
                "$newName \\(\\d*\\)".toRegex()
            } catch (e: Exception) {
                e.printStackTrace()
                return mutableListOf()
            }
        }

        val similarNames = mutableListOf<String>()
        allTemplate.forEach {
            // Collects names that contain "<name> (<digits>)" anywhere, or that equal the adjusted
            // or the given name ignoring case. For "Plan", the names "plan", "Plan (1)" and "My
            // Plan (3)" all match. Every stored name must be non-null here.
            if (pattern.containsMatchIn(it.name!!) || it.name.equals(newName, true) || it.name.equals(name, true)) {
                similarNames.add(it.name!!)
            }
        }
        similarNames.sort()
        return similarNames
    }

    /**
     * Example: for similar names ["Plan", "Plan (1)"] the candidates are "Plan (1)", which is
     * taken, then "Plan (2)", which is returned. With size + 1 candidates and only size names, the
     * loop always finds a free one.
     */
    private fun getUniqueName(name: String): String {
        val newName = replaceForbbienCharForName(name)
        val similarNames = getSimilarNames(newName)
        if (similarNames.isEmpty()) return newName

        similarNames.size.let { size ->
            (0..size).forEach {
                val itemName = String.format("%s (%d)", newName, it + 1)
                if (!similarNames.any { item -> itemName.equals(item, true) }) {
                    return itemName
                }
            }
        }

        return newName
    }

    private fun loadTemplateCustoms(): TemplateCustomItemListForSerialize? {
        val gson = GsonBuilder().registerTypeAdapter(
            TemplateCustomItemListForSerialize::class.java, TemplateCustomAdapter()
        ).create()
        val path = StoragePaths.customTemplateListPath
        val file = File(path)
        // No file means no saved templates; the null result tells load to keep the current list.
        if (!file.isFile || !file.exists()) return null
        val reader = FileReader(path)

        var result: TemplateCustomItemListForSerialize? = null
        try {
            result = gson.fromJson(reader, TemplateCustomItemListForSerialize::class.java)
        } catch (e: Exception) {
        } finally {
            reader.close()
        }
        return result
    }

    private fun replaceForbbienCharForName(filename: String): String {
        return DocumentManager.sanitizeFileName(filename)
    }

    /**
     * Rewrites the whole list on every call; write errors are dropped without telling the caller.
     */
    private fun saveTemplateCustom() {
        val path = StoragePaths.customTemplateListPath
        val gson = GsonBuilder().registerTypeAdapter(
            TemplateCustomItemListForSerialize::class.java, TemplateCustomAdapter()
        ).create()

        val data = TemplateCustomItemListForSerialize(templateCustom)
        try {
            val writer = FileStorage.helper.createWriter(path)
            try {
                gson.toJson(data, writer)
                writer.flush()
            } finally {
                writer.close()
            }
        } catch (e: Exception) { }
    }

    fun addCustomTemplate(imageFilePath: String, pdfFilePath: String?, templateName: String, onFinish: () -> Unit) {
        // The token names both stored files and becomes the item key, so the thumbnail can later
        // be found from the PDF name.
        val uuid = FileStorage.helper.getUpperCaseToken()
        val thumbnailFilePath = FileStorage.helper.joinPath(
            FileStorage.helper.joinPath(StoragePaths.assetsPath, UserCustomPaths.USER_CUSTOM_THUMBNAIL_DIR),
            "$uuid.jpg"
        )
        val itemDirectory = FileStorage.helper.joinPath(StoragePaths.assetsPath, UserCustomPaths.USER_CUSTOM_TEMPLATE_DIR)
        val pdfFileName = "$uuid.pdf"
        val targetPdfFilePath = FileStorage.helper.joinPath(itemDirectory, pdfFileName)

        // The source image is deleted only after it has been copied and, when no PDF is given,
        // converted, because both steps read it. On any failure the copies and the source files
        // are removed, and the method returns without calling onFinish.
        try {
            copyFile(imageFilePath, thumbnailFilePath, "addCustomTemplate_image", false)
            if (pdfFilePath != null) {
                copyFile(pdfFilePath, targetPdfFilePath, "addCustomTemplate_pdf", false)
                FileStorage.helper.deleteFile(pdfFilePath)
            } else {
                DocumentManager.convertImageToPdf(imageFilePath, itemDirectory, targetPdfFilePath)
            }
            FileStorage.helper.deleteFile(imageFilePath)
        } catch (e: Exception) {
            FileStorage.helper.deleteFile(thumbnailFilePath)
            FileStorage.helper.deleteFile(targetPdfFilePath)
            FileStorage.helper.deleteFile(imageFilePath)
            pdfFilePath?.let { FileStorage.helper.deleteFile(it) }
            return
        }

        val newName = getUniqueName(templateName)
        val item = TemplateItem()
        item.name = newName
        item.fileName = pdfFileName
        item.color = TemplateItem.Color.NONE.value
        item.key = uuid
        item.isPlanner = false
        // If the hash cannot be computed, the method returns without adding the item or calling
        // onFinish.
        FileUtils.fileSha256(targetPdfFilePath)?.let {
            item.fileHash = it
        } ?: return
        item.orientation = NotePageConfigureItem.Orientation.NONE.value
        item.size = NotePageConfigureItem.Size.NONE.value
        item.contentId = CUSTOM_TEMPLATE_CATEGORY

        templateCustom.list.add(0, item)
        saveTemplateCustom()

        onFinish()
    }

    fun deleteItems(context: Context, deleteItemKeys: MutableList<String>, shouldSave: Boolean, onFinish: () -> Unit) {
        if (deleteItemKeys.isNotEmpty()) {
            deleteItemKeys.forEach { key ->
                for (item in templateCustom.list) {
                    if (item.key == key) {
                        templateCustom.list.remove(item)
                        deleteCustomTemplateFile(context, item)

                        // Remove the deleted template from the favorites as well
                        TemplateFavoriteDataController.apply {
                            if (this.isExistFavorite(item.fileName)) {
                                removeFavoriteList(item.fileName, true)
                            }
                        }

                        break
                    }
                }
            }
            // The list is saved once after all removals; onFinish runs even when no keys are
            // given.
            if (shouldSave) saveTemplateCustom()
        }

        onFinish()
    }

    /**
     * Each finder scans the list in order and returns the first match or null.
     */
    fun findItemByFileName(fileName: String?): TemplateItem? {
        fileName ?: return null
        templateCustom.list.forEach {
            if (it.fileName == fileName) {
                return it
            }
        }
        return null
    }

    fun findItemByHash(fileHash: String): TemplateItem? {
        templateCustom.list.forEach {
            if (it.fileHash == fileHash) {
                return it
            }
        }
        return null
    }

    fun findItemByKey(key: String): TemplateItem? {
        templateCustom.list.forEach {
            if (it.key == key) {
                return it
            }
        }
        return null
    }

    fun load(context: Context) {
        loadTemplateCustoms()?.let {
            templateCustom = it.serializeData

            // A hash that cannot be computed leaves the loaded value in place.
            templateCustom.list.forEach { item ->
                val pdfFileName = item.fileName
                DrawingResources.computeAssetSha256(
                    context,
                    UserCustomPaths.USER_CUSTOM_TEMPLATE_DIR + "/$pdfFileName"
                )?.let { item.fileHash = it }
            }
        }
    }

    /**
     * insertIndex counts positions in the list before the move, so it drops by one for each moved
     * item before it. Example: moving B and D in [A,B,C,D,E] to 4 gives newIndex 2 and
     * [A,C,B,D,E]. If no key matches, nothing is saved and onFinish is not called.
     */
    fun moveItems(movingItemKeys: MutableList<String>, insertIndex: Int, shouldSave: Boolean, onFinish: () -> Unit) {
        val movingItems = mutableListOf<TemplateItem>()
        var newIndex = insertIndex
        templateCustom.list.forEachIndexed { index, templateItem ->
            if (movingItemKeys.contains(templateItem.key)) {
                movingItems.add(templateItem)
                if (index < insertIndex) {
                    newIndex--
                }
            }
        }

        if (movingItems.isEmpty()) return

        movingItems.forEach { item ->
            templateCustom.list.remove(item)
        }
        templateCustom.list.addAll(newIndex, movingItems)
        if (shouldSave) saveTemplateCustom()

        onFinish()
    }

    /**
     * Sets the name exactly as given on the first item with a matching key, without the sanitizing
     * or numbering used when adding. It saves and calls onFinish even if no key matches.
     */
    fun renameItem(newName: String, key: String, shouldSave: Boolean, onFinish: () -> Unit) {
        for (item in templateCustom.list) {
            if (item.key == key) {
                item.name = newName
                break
            }
        }

        if (shouldSave) saveTemplateCustom()

        onFinish()
    }
}
