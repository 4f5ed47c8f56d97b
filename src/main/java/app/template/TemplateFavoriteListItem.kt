/*
 * Holds a favorite template entry for a list. It passes name and the planner and custom flags up
 * to BaseListItem and reports those flags through the two overrides. equals, hashCode and toString
 * all cover the same ten properties. resourceName and image are declared null and never assigned,
 * so they never make two items differ.
 */
package app.template

import app.callbacks2.BaseListItem

class TemplateFavoriteListItem(
    val id: Long,
    val key: String,
    val name: String,
    val sectionIndex: Int,
    val assetFilename: String?,
    val assetCopyrighter: String?,
    val isPlanner: Boolean,
    val isCustomTemplate: Boolean
): BaseListItem(name, isPlanner, isCustomTemplate) {

    val resourceName: String? = null

    override fun isCustomItem(): Boolean {
        return isCustomTemplate
    }

    override fun isPlannerItem(): Boolean {
        return isPlanner
    }

    /**
     * Checks identity first. The type check rejects every other BaseListItem subclass, so only two
     * TemplateFavoriteListItem objects with matching fields compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TemplateFavoriteListItem) return false

        if (id != other.id) return false
        if (key != other.key) return false
        if (name != other.name) return false
        if (sectionIndex != other.sectionIndex) return false
        if (resourceName != other.resourceName) return false
        if (assetFilename != other.assetFilename) return false
        if (assetCopyrighter != other.assetCopyrighter) return false
        if (isPlanner != other.isPlanner) return false
        if (image != other.image) return false
        if (isCustomTemplate != other.isCustomTemplate) return false

        return true
    }

    /**
     * Folds the same fields, in the same order as equals, with the usual factor of 31. A null
     * contributes 0, so items that are equal also hash equal.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + key.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + sectionIndex
        result = 31 * result + (resourceName?.hashCode() ?: 0)
        result = 31 * result + (assetFilename?.hashCode() ?: 0)
        result = 31 * result + (assetCopyrighter?.hashCode() ?: 0)
        result = 31 * result + isPlanner.hashCode()
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + isCustomTemplate.hashCode()
        return result
    }

    val image: Int? = null
    /**
     * Prints every field compared in equals, including the two that are always null.
     */
    override fun toString(): String {
        return "TemplateFavoriteListItem(id=$id, key=$key, name=$name, sectionIndex=$sectionIndex, resourceName=$resourceName, assetFilename=$assetFilename, assetCopyrighter=$assetCopyrighter, isPlanner=$isPlanner, image=$image, isCustomTemplate=$isCustomTemplate)"
    }
}
