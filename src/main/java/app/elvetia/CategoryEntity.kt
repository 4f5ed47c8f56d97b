/*
 * Pairs one level's category list with a selected index; getSelectedCategory throws when the index
 * is outside the list.
 */
package app.elvetia

data class CategoryEntity(
    val categories: List<CategoryItem>,
    var selectedIndex: Int,
    val parentCategoryName: String?,
    val categoryType: CategoryLevel) {
    fun getSelectedCategory(): CategoryItem {
            return categories[selectedIndex]
        }
}
