package app.template

import app.callbacks2.BaseListItem

data class TemplateCustomListItem(
    val id: Long,
    val key: String,
    val name: String,
    val resourceName: String? = null,
    val assetFilename: String?,
    val assetCopyrighter: String?,
    val isPlanner: Boolean,
    val image: Int? = null,
    val isCustomTemplate: Boolean,
    var isSelected: Boolean = false
) : BaseListItem(name, isPlanner, isCustomTemplate) {
    /** The template's PDF file name. */
    val fileName: String? get() = assetFilename

    override fun isPlannerItem(): Boolean = this.isPlanner
    override fun isCustomItem(): Boolean = this.isCustomTemplate
}
