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
    /**
     * The note editor's form: [type] is the section type, [sectionId] and [selectedIndex] place the
     * item, [thumbnailRes] names a cover's image, [fileName] and [password] a template's file, and
     * [imageUrl] a store product's picture.
     */
    constructor(
        id: Long, name: String, type: Int, sectionId: Int, selectedIndex: Int,
        thumbnailRes: String? = null, fileName: String? = null, password: String? = null,
        imageUrl: String? = null, subCategory: String? = null, isPlanner: Boolean = false,
        viewType: BelvirixListAdapter.ViewType = BelvirixListAdapter.ViewType.TYPE_ITEM
    ) : this(
        id, name, type, sectionId, selectedIndex, thumbnailRes, fileName, password, subCategory, isPlanner,
        premiumTemplateImage = imageUrl, viewType = viewType
    )

    override fun isPlannerItem(): Boolean = isPlanner
    override fun isCustomItem(): Boolean = isCustomTemplate
}
