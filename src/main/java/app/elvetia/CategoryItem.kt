/*
 * Describes one category node and its subcategory tree. deepCopy rebuilds every level recursively,
 * so each copy owns new subcategory lists, and adding to or removing from them leaves the original
 * tree unchanged.
 */
package app.elvetia

data class CategoryItem(
    val id: String,
    val name: String,
    val parentCategoryName: String? = null,
    val priority: Int, val categoryType: CategoryLevel,
    val subcategories: MutableList<CategoryItem> = ArrayList<CategoryItem>(), val isIncludeAllItem: Boolean = false
) {
    fun deepCopy(): CategoryItem {
        val list: List<CategoryItem> =
            this.subcategories
                .map { category -> category.deepCopy() }
        return CategoryItem(
            id, name, parentCategoryName, priority, categoryType, list.toMutableList(),
            isIncludeAllItem
        )
    }
}
