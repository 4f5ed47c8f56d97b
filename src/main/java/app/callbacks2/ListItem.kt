package app.callbacks2

/**
 * Each row of a section's item list; sectionIndex is matched against a section's sectionId when
 * choosing which option tab to show.
 */
data class ListItem(val id: Long, val name: String, val sectionType: Int, val sectionIndex: Int, val index: Int,
                    val resourceName: String?,
                    val assetFilename: String?,
                    val assetCopyrighter: String?,
                    val subCategory: String?, val isPlanner: Boolean, val image: Int?  = null, val premiumTemplateImage : String?= null, val isNewIcon: Boolean = false, val viewType: BelvirixListAdapter.ViewType = BelvirixListAdapter.ViewType.TYPE_ITEM, val isCustomTemplate: Boolean = false
): BaseListItem(name, isPlanner, isCustomTemplate) {
    override fun isPlannerItem(): Boolean = isPlanner
    override fun isCustomItem(): Boolean = isCustomTemplate
}
