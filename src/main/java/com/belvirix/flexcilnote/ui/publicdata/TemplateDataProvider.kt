/*
 * Works out the folder prefix for a template or its thumbnail, and finds a template item by file
 * name or by hash. File-name lookups ask TemplateCustomDataController whether the name is a custom
 * template. Item lookups check planner before custom. Searches try TemplateDataController first
 * and fall back to TemplateCustomDataController.
 */
package com.belvirix.flexcilnote.ui.publicdata

import app.drawing.model.StoragePaths

import app.callbacks2.BaseListItem

object TemplateDataProvider {

    /** The template a note's pages change to when edited: the last one used for a new note. */
    fun getDstTemplate(): TemplateItem? = TemplateDataController.getRecentItem()

    /**
     * Any name TemplateCustomDataController does not know, null included, maps to "Template/";
     * unlike the item overload, this one never returns "Planner/".
     */
    fun getTemplateDir(fileName: String?): String {
        return if (TemplateCustomDataController.findItemByFileName(fileName) != null) {
            "${StoragePaths.UserCustomPaths.USER_CUSTOM_TEMPLATE_DIR}/"
        } else {
            "Template/"
        }
    }

    fun getTemplateThumbnailDir(fileName: String?): String {
        return if (TemplateCustomDataController.findItemByFileName(fileName) != null) {
            "${StoragePaths.UserCustomPaths.USER_CUSTOM_THUMBNAIL_DIR}/"
        } else {
            "Template Thumbnail/"
        }
    }

    /**
     * The planner check comes first, so an item that is both planner and custom maps to
     * "Planner/". Each result ends in a slash, ready for a file name to be appended.
     */
    fun getTemplateDir(templateItem: BaseListItem): String {
        return if (templateItem.isPlannerItem()) {
            "Planner/"
        } else if (templateItem.isCustomItem()) {
            "${StoragePaths.UserCustomPaths.USER_CUSTOM_TEMPLATE_DIR}/"
        } else {
            "Template/"
        }
    }

    /**
     * Planner items keep their thumbnails in the same "Planner/" folder as their templates.
     */
    fun getTemplateThumbnailDir(templateItem: BaseListItem): String {
        return if (templateItem.isPlannerItem()) {
            "Planner/"
        } else if (templateItem.isCustomItem()) {
            "${StoragePaths.UserCustomPaths.USER_CUSTOM_THUMBNAIL_DIR}/"
        } else {
            "Template Thumbnail/"
        }
    }

    /**
     * Unlike the other helpers, this name carries no trailing slash, and planner templates fall
     * through to "Template".
     */
    fun getTemplateAssetDirName(template: TemplateItem): String {
        return if (template.isCustomTemplate) StoragePaths.UserCustomPaths.USER_CUSTOM_TEMPLATE_DIR else "Template"
    }

    /**
     * If both controllers hold the same file name, the TemplateDataController entry wins.
     */
    fun getTemplateItemByFileName(fileName: String): TemplateItem? {
        TemplateDataController.findItem(fileName)?.let { return it }
        TemplateCustomDataController.findItemByFileName(fileName)?.let { return it }
        return null
    }

    /**
     * The same order applies as for file names: the TemplateDataController match shadows any
     * custom match with that hash.
     */
    fun getTemplateItemByHash(fileHash: String): TemplateItem? {
        TemplateDataController.findItemByHash(fileHash)?.let { return it }
        TemplateCustomDataController.findItemByHash(fileHash)?.let { return it }
        return null
    }
}
